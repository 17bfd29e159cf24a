package cn.prilezo.ycmusics

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange

/**
 * Follows the pointer that went down until it lifts and sums its travel. Once a child has consumed
 * a move (a scrolling list, claimVerticalDrag), claimedByChild is set, and further travel counts
 * only when countClaimed is true.
 */
internal suspend fun AwaitPointerEventScope.readDrag(down: PointerInputChange, countClaimed: Boolean): DragReadout {
    val readout = DragReadout()
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.find { it.id == down.id } ?: break
        if (!change.pressed) break
        if (change.isConsumed) readout.claimedByChild = true
        if (countClaimed || !readout.claimedByChild) {
            val d = change.position - change.previousPosition
            readout.totalX += d.x
            readout.totalY += d.y
        }
    }
    return readout
}
