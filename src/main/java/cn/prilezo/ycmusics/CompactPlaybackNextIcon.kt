/*
 * Composable that draws the skip-next glyph in the surface-variant color. Its size is 16 dp in
 * compact landscape and 18 dp otherwise, and it is called like a function.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CompactPlaybackNextIcon(
    private val compactLandscape: Boolean
) {
    @Composable
    operator fun invoke() {
        MediaControlIcon(
            PlaybackGlyph.Next,
            MaterialTheme.colorScheme.onSurfaceVariant,
            Modifier.size(if (compactLandscape) 16.dp else 18.dp)
        )
    }
}
