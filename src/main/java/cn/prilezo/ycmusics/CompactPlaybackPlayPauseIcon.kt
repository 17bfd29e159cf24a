/*
 * Composable that draws a pause glyph while the state says playback is running and a play glyph
 * otherwise, sized 16 dp in compact landscape and 18 dp otherwise.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class CompactPlaybackPlayPauseIcon(
    private val state: AppUiState,
    private val compactLandscape: Boolean
) {
    @Composable
    operator fun invoke() {
        MediaControlIcon(
            if (state.isPlaying) PlaybackGlyph.Pause else PlaybackGlyph.Play,
            MaterialTheme.colorScheme.onSurface,
            Modifier.size(if (compactLandscape) 16.dp else 18.dp)
        )
    }
}
