/*
 * Shows the lyric status message in a lyric list item, using a smaller body style when the layout
 * is compact landscape.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.LyricStatusText(
    state: AppUiState,
    compactLandscape: Boolean
) {
    Text(
        text = state.lyricStatus.takeUnless { it.isNullOrBlank() } ?: "未找到同目录同名 LRC 歌词",
        style = if (compactLandscape) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium
    )
}
