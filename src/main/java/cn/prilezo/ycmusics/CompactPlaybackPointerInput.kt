/*
 * Reduces each drag on the compact player to at most one view-model action, chosen from the net
 * displacement that readDrag returns, plus one haptic pulse.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs

internal class CompactPlaybackPointerInput(
    private val viewModel: MainViewModel,
    private val haptic: HapticFeedback
) {
    // Horizontal swipes skip tracks; vertical swipes expand (up) or dismiss (down) the player.
    suspend fun PointerInputScope.invoke() {
        // Uses 56 dp converted with the current density, so the distance a swipe must travel is
        // the same on every display.
        val threshold = with(density) { 56.dp.toPx() }
        awaitEachGesture {
            // A down that a child has already consumed still starts a gesture here.
            val down = awaitFirstDown(requireUnconsumed = false)
            val drag = readDrag(down, false)
            val totalX = drag.totalX
            val totalY = drag.totalY
            // A tie goes to horizontal. For example, totalX = -60 dp and totalY = 60 dp skips to
            // the next track.
            val horizontal = abs(totalX) >= abs(totalY) && abs(totalX) > threshold
            when {
                horizontal -> {
                    if (totalX > 0f) viewModel.previous(true) else viewModel.next(true)
                }
                abs(totalY) > threshold && totalY < 0f -> viewModel.setPlayerExpanded(true)
                abs(totalY) > threshold && totalY > 0f -> viewModel.dismissMiniPlayer()
            }
            // Feedback fires only when a branch above acted. A drag at or under the threshold does
            // nothing.
            if (horizontal || abs(totalY) > threshold) {
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            }
        }
    }
}
