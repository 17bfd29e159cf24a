/*
 * Passes every change in the lyric list's first visible item and its pixel offset to
 * LyricsScrollCollector. That collector also receives the drag flag and preview index that
 * LyricsDragTracker uses. invoke runs until its coroutine is cancelled.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest

class LyricsScrollPreviewReset(
    private val listState: LazyListState,
    private val userDragging: MutableState<Boolean>,
    private val state: AppUiState,
    private val previewLyricIndex: MutableState<Int?>
) {
    suspend operator fun invoke() {
        snapshotFlow {
            // Reading both values inside snapshotFlow emits a new pair on any scroll movement.
            // collectLatest drops unfinished work for an older position.
            listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset
        }.collectLatest(
            LyricsScrollCollector(
                userDragging = userDragging,
                listState = listState,
                state = state,
                previewLyricIndex = previewLyricIndex
            )
        )
    }
}
