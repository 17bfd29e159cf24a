/*
 * Composable that draws the skip-previous glyph in the surface-variant color, sized 16 dp in
 * compact landscape and 18 dp otherwise, and is called like a function.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CompactPlaybackPreviousIcon(
    private val compactLandscape: Boolean
) {
    @Composable
    operator fun invoke() {
        MediaControlIcon(
            PlaybackGlyph.Previous,
            MaterialTheme.colorScheme.onSurfaceVariant,
            Modifier.size(if (compactLandscape) 16.dp else 18.dp)
        )
    }
}
