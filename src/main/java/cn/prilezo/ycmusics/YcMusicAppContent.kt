/*
 * Builds the screen body. It calls all the dialog composables first, then picks one layout: the
 * fullscreen playback panel, the landscape mini-player layout, or a portrait column. Each layout
 * applies the scaffold padding before its own margins.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun AppContent(padding: PaddingValues, state: AppUiState, viewModel: MainViewModel, isLandscape: Boolean, allSongsListState: LazyListState) {
    // These run ahead of the layout choice, so they are called whichever layout is shown.
    LyricMatchDialog(state, viewModel)
    UpdateDialog(state, viewModel)
    OnlineCoverPreviewDialog(state, viewModel)
    AddToPlaylistDialog(state, viewModel)
    RenameTrackFileDialog(state, viewModel)
    DeleteTrackFileDialog(state, viewModel)
    RenamePlaylistDialog(state, viewModel)
    DeletePlaylistDialog(state, viewModel)
    when {
        // Fullscreen needs both conditions. An expanded player with no current track falls through
        // to the landscape or portrait layout.
        state.playerExpanded && state.currentTrack != null -> {
            FullscreenPlaybackPanel(
                state = state,
                viewModel = viewModel,
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 10.dp)
            )
        }
        isLandscape -> {
            LandscapeMiniPlaybackLayout(
                state = state,
                viewModel = viewModel,
                allSongsListState = allSongsListState,
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 8.dp)
            )
        }
        else -> {
            Column(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
                verticalArrangement = Arrangement.Top
            ) {
                Header(state = state)
                // weight(1f) gives the main content all height left after the header and playback
                // panel. This keeps the panel pinned at the bottom.
                Column(modifier = Modifier.weight(1f)) {
                    MainScreenContent(
                        state = state,
                        viewModel = viewModel,
                        allSongsListState = allSongsListState
                    )
                }
                CurrentPlaybackPanel(state, viewModel)
            }
        }
    }
}
