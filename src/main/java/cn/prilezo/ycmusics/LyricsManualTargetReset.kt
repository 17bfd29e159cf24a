package cn.prilezo.ycmusics

import androidx.compose.runtime.MutableState

class LyricsManualTargetReset(
    private val state: AppUiState,
    private val userDragging: MutableState<Boolean>,
    private val manualLyricTargetIndex: MutableState<Int?>
) {
    // Clears the manual target once playback has reached it and the user is not dragging.
    operator fun invoke() {
        // This does nothing during a drag, so a target set mid-gesture is kept until the user
        // releases and playback reaches that line.
        if (!userDragging.value) {
            val targetIndex = manualLyricTargetIndex.value
            val currentLyricIndex = state.currentLyricIndex
            if (targetIndex != null && targetIndex == currentLyricIndex) {
                manualLyricTargetIndex.value = null
            }
        }
    }
}
