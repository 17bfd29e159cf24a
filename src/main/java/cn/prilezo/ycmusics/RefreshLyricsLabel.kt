/*
 * Labels the lyric refresh button on one line, switching to a refreshing message while the state
 * reports lyrics being refreshed.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.RefreshLyricsLabel(
    state: AppUiState
) {
    Text(
        text = if (state.isRefreshingLyrics) "刷新中" else "刷新歌词",
        maxLines = 1
    )
}
