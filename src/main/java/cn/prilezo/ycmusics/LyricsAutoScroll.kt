/*
 * Animates the lyric list to the followed line when one is set, and does nothing when
 * followLyricIndex is null.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.lazy.LazyListState

class LyricsAutoScroll(
    private val followLyricIndex: Int?,
    private val state: AppUiState,
    private val listState: LazyListState
) {
    suspend operator fun invoke() {
        if (followLyricIndex != null) {
            // Clamps into the lyric range, e.g. index 12 with 10 lyrics scrolls to 9.
            val targetIndex = followLyricIndex.coerceIn(0, state.lyrics.lastIndex)
            listState.animateScrollToItem(targetIndex)
        }
    }
}
