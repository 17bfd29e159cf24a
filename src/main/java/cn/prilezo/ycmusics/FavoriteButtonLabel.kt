/*
 * Renders the favorite button's single-line text: a filled star with the saved label when favorite
 * is true, and an outlined star otherwise.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.FavoriteButtonLabel(
    favorite: Boolean
) {
    Text(
        text = if (favorite) "★ 已收藏" else "☆ 收藏",
        maxLines = 1
    )
}
