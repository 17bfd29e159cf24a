/*
 * Renders one track of a list as a lazy-list row, looking the track up by index and wiring each
 * row action to the view model. Playing, favorite and cached flags, and any lyric match, are all
 * found by the track's path.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.prilezo.ycmusics.data.LyricSearchMatch
import cn.prilezo.ycmusics.data.Track

internal class PlaylistTracksItemContent(
    private val items: List<Track>,
    private val state: AppUiState,
    private val favoriteNames: Set<String>,
    private val viewModel: MainViewModel,
    private val compactTrackRows: Boolean,
) {
    @Suppress("UnusedReceiverParameter")
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val track = items[index]
        // A lyric search hit supplies both the shown snippet and the playback start position; with
        // no hit, playback starts at 0 ms.
        val match: LyricSearchMatch? = state.lyricSearchMatches[track.path]
        TrackRow(
            track = track,
            index = index + 1,
            isPlaying = state.currentTrack?.path == track.path,
            isFavorite = track.path in favoriteNames,
            isLocalAudioCached = track.path in state.cachedTrackPaths,
            lyricSearchSnippet = match?.snippet,
            null,
            onToggleFavorite = remember(viewModel, track) { { viewModel.toggleFavorite(track) } },
            onShowAddToPlaylist = remember(viewModel, track) { { viewModel.showAddToPlaylist(track) } },
            onShowRenameTrackFile = remember(viewModel, track) { { viewModel.showRenameTrackFile(track) } },
            onShowDeleteTrackFile = remember(viewModel, track) { { viewModel.showDeleteTrackFile(track) } },
            onPlay = remember(viewModel, track, state, match) { { viewModel.playTrack(track, items, match?.timeMs ?: 0L) } },
            onPlayAndExpand = remember(viewModel, track, state, match) {
                {
                    // Passing the whole items list gives playback the surrounding tracks, not just
                    // this one.
                    viewModel.playTrack(track, items, match?.timeMs ?: 0L)
                    viewModel.setPlayerExpanded(true)
                }
            },
            compact = compactTrackRows,
        )
    }
}
