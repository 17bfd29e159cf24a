package cn.prilezo.ycmusics

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

internal suspend fun AwaitPointerEventScope.claimVerticalDrag(slopPx: Float) {
    // requireUnconsumed = false starts tracking even if a child already consumed the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    var tx = 0f
    var ty = 0f
    while (true) {
        val event = awaitPointerEvent()
        // Only the first pointer is followed. The loop ends when it lifts.
        val evChange = event.changes.find { it.id == down.id }
        if (evChange != null) {
            if (!evChange.pressed) break
            val d = evChange.position - evChange.previousPosition
            tx += d.x
            ty += d.y
            // Claim the gesture only once vertical travel passes the slop and dominates horizontal travel
            if (abs(ty) > slopPx && abs(ty) > abs(tx)) {
                evChange.consume()
            }
        }
    }
}
