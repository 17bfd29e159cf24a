package cn.prilezo.ycmusics

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private const val LYRIC_DRAG_SETTLE_MS = 800L

/**
 * When a user drag of the lyrics has come to rest, playback jumps to the previewed line, which
 * stays the manual target until playback reaches it. Scrolls no finger started are ignored.
 */
class LyricsDragCollector(
    private val state: AppUiState,
    private val viewModel: MainViewModel,
    private val userDragging: MutableState<Boolean>,
    private val previewLyricIndex: MutableState<Int?>,
    private val listState: LazyListState,
    private val manualLyricTargetIndex: MutableState<Int?>
) : suspend (Boolean) -> Unit {
    override suspend fun invoke(scrolling: Boolean) {
        if (scrolling || !userDragging.value || listState.isScrollInProgress) return
        // A new drag within this pause cancels it, so the list can be grabbed again first.
        delay(LYRIC_DRAG_SETTLE_MS)
        val target = previewLyricIndex.value
        if (target != null && target in state.lyrics.indices) {
            manualLyricTargetIndex.value = target
            viewModel.seekToLyric(target)
        }
        userDragging.value = false
        previewLyricIndex.value = null
    }
}
