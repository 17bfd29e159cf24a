package cn.prilezo.ycmusics

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlin.math.abs

/**
 * While the user drags the lyrics, the preview is the line nearest the middle of the viewport;
 * any other scroll clears the preview.
 */
class LyricsScrollCollector(
    private val userDragging: MutableState<Boolean>,
    private val listState: LazyListState,
    private val state: AppUiState,
    private val previewLyricIndex: MutableState<Int?>
) : suspend (Pair<Int, Int>) -> Unit {
    override suspend fun invoke(position: Pair<Int, Int>) {
        if (!userDragging.value) {
            previewLyricIndex.value = null
            return
        }
        if (state.lyrics.isEmpty()) return
        val layout = listState.layoutInfo
        val center = (layout.viewportStartOffset + layout.viewportEndOffset) / 2
        val nearest = layout.visibleItemsInfo.minByOrNull { abs(it.offset + it.size / 2 - center) } ?: return
        previewLyricIndex.value = nearest.index.coerceIn(0, state.lyrics.lastIndex)
    }
}
