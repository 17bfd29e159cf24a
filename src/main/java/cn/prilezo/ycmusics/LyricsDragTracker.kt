/*
 * Watches whether the lyric list is scrolling and passes each change to LyricsDragCollector. That
 * collector receives the drag flag, preview index and manual target index, which this class shares
 * with the UI and view model. invoke suspends for as long as its coroutine runs, because the
 * snapshotFlow it collects never completes on its own.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged

class LyricsDragTracker(
    private val listState: LazyListState,
    private val state: AppUiState,
    private val viewModel: MainViewModel,
    private val userDragging: MutableState<Boolean>,
    private val previewLyricIndex: MutableState<Int?>,
    private val manualLyricTargetIndex: MutableState<Int?>
) {
    suspend operator fun invoke() {
        // distinctUntilChanged lets only true/false transitions through. collectLatest cancels an
        // unfinished handling of the previous transition, so leftover work from an earlier scroll
        // cannot overlap a newer one.
        snapshotFlow { listState.isScrollInProgress }
            .distinctUntilChanged()
            .collectLatest(
                LyricsDragCollector(
                    state = state,
                    viewModel = viewModel,
                    userDragging = userDragging,
                    previewLyricIndex = previewLyricIndex,
                    listState = listState,
                    manualLyricTargetIndex = manualLyricTargetIndex
                )
            )
    }
}
