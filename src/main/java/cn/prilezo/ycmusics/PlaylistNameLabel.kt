/*
 * Shows a playlist name as plain Text; the RowScope receiver limits it to Row content.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.PlaylistNameLabel(playlistName: String) {
    Text(
        text = playlistName,
    )
}
