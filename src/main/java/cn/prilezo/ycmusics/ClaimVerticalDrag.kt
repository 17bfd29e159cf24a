/*
 * Tracks the first pointer to go down, even one a child already consumed, until it lifts, summing
 * its movement. Once the gesture reads as vertical, each of that pointer's moves is consumed, so
 * other handlers see it as taken. Other pointers are ignored.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.claimVerticalDrag(slopPx: Float) {
    val down = awaitFirstDown(requireUnconsumed = false)
    var totalX = 0f
    var totalY = 0f
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.find { it.id == down.id }
        if (change != null) {
            // Lifting the tracked pointer is the only way out of the loop.
            if (!change.pressed) break
            val d = change.position - change.previousPosition
            totalX += d.x
            totalY += d.y
            // Claim the gesture only once vertical travel passes the slop and dominates horizontal travel
            if (abs(totalY) > slopPx && abs(totalY) > abs(totalX)) {
                change.consume()
            }
        }
    }
}
