/*
 * Labels the cover refresh button on one line, switching to a refreshing message while an online
 * cover search is running.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.RefreshCoverLabel(
    state: AppUiState
) {
    Text(
        text = if (state.isSearchingOnlineCover) "刷新中" else "刷新封面",
        maxLines = 1
    )
}
