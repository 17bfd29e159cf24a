/*
 * Shows the whole playback queue full screen, with a back button and a count in the title. It
 * reads the queue and the current track's path from the UI state on each composition. It builds
 * one row renderer from them and hands each index of a lazy list to that renderer. The view model
 * is passed only to the renderer.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 全屏播放队列页：返回按钮与标题，下方列出整个播放队列，当前曲目高亮。
 */
@Composable
fun FullscreenQueuePage(
    state: AppUiState,
    viewModel: MainViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val items = state.playbackQueue()
    val currentPath = state.currentTrack?.path
    Surface(modifier = modifier, color = MaterialTheme.colorScheme.background) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onBack) {
                    Text("返回")
                }
                Text("播放队列（${items.size} 首）", style = MaterialTheme.typography.titleMedium)
            }
            val content = FullscreenQueueItemContent(items, currentPath, viewModel, items, state)
            // The list opens at the current track. indexOfFirst gives -1 when nothing plays or the
            // track isn't queued, and coerceAtLeast turns that into the top row. The initial index
            // is read only when the state is first remembered, so later track changes do not
            // scroll the list.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                state = rememberLazyListState(initialFirstVisibleItemIndex = items.indexOfFirst { it.path == currentPath }.coerceAtLeast(0)),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The key lambda pairs index and path: index 3 with path /a.mp3 gives "3:/a.mp3",
                // so a track queued twice still gets distinct keys.
                items(
                    count = items.size,
                    key = FullscreenQueueItemsKey({ index, item -> "$index:${item.path}" }, items),
                    contentType = FullscreenQueueItemsContentType(items),
                ) { index ->
                    content(this, index)
                }
            }
        }
    }
}
