/*
 * Shows a small labelSmall text with a filled star when favorite is true and a hollow star
 * otherwise, inside a row scope.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.FavoriteLabel(favorite: Boolean) {
    Text(if (favorite) "★ 已收藏" else "☆ 收藏", style = MaterialTheme.typography.labelSmall)
}
