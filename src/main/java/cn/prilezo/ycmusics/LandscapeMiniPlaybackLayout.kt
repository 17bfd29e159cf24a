/*
 * Splits the landscape screen into a flexible left column and a fixed 300 dp player column, both
 * driven by the same state and view model.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Landscape: the header and the song lists on the left, the compact mini player on the right.
 */
@Composable
fun LandscapeMiniPlaybackLayout(
    state: AppUiState,
    viewModel: MainViewModel,
    allSongsListState: LazyListState,
    modifier: Modifier = Modifier
) {
    Row(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // weight(1f) gives the left column all the width left after the player column and the
        // spacing; when the player is hidden, it takes the whole row.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
        ) {
            Header(state = state)
            // The weighted wrapper lets the song lists fill the height under the header instead of
            // running past it.
            Column(modifier = Modifier.weight(1f)) {
                MainScreenContent(
                    state = state,
                    viewModel = viewModel,
                    allSongsListState = allSongsListState
                )
            }
        }
        if (state.currentTrack != null && !state.miniPlayerDismissed) {
            // The bottom arrangement pins the compact panel to the lower edge of the full-height
            // column.
            Column(
                modifier = Modifier
                    .width(300.dp)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Bottom
            ) {
                CurrentPlaybackPanel(state, viewModel, compactLandscape = true)
            }
        }
    }
}
