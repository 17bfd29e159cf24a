/*
 * Shows placeholder text when there are no playlists, picking one of two fixed messages by whether
 * the screen is SystemRecommendations or any other.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PlaylistsEmptyMessageItem(
    private val state: AppUiState,
) {
    @Suppress("UnusedReceiverParameter")
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            text = if (state.screen == AppScreen.SystemRecommendations) "暂无系统推荐歌单" else "暂无我的歌单",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
