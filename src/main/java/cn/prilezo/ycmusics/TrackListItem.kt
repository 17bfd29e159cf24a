/*
 * Builds one lazy-list track row from shared app state and wires each row action to the view
 * model. The playing, favorite and cached flags come from comparing track.path against that state.
 * A lyric-search match supplies both a snippet and the playback start position.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.prilezo.ycmusics.data.Track

@Composable
internal fun LazyItemScope.TrackListItem(
    items: List<Track>,
    state: AppUiState,
    searchQuery: String,
    favoriteNames: Set<String>,
    viewModel: MainViewModel,
    displayTracks: List<Track>,
    compactTrackRows: Boolean,
    index: Int,
) {
    val track = items[index]
    // The lyric match for this track, if any; its timeMs becomes the playback start, otherwise 0.
    val match = state.lyricSearchMatches[track.path]
    // Only queries that match the path but not the name get a path snippet
    val pathMatchQuery = searchQuery.takeIf {
        it.isNotBlank() &&
            !track.name.contains(it, ignoreCase = true) &&
            track.path.contains(it, ignoreCase = true)
    }
    TrackRow(
        track = track,
        index = index + 1,
        isPlaying = state.currentTrack?.path == track.path,
        isFavorite = track.path in favoriteNames,
        isLocalAudioCached = track.path in state.cachedTrackPaths,
        lyricSearchSnippet = match?.snippet,
        pathSnippet = pathMatchQuery?.let { pathMatchSnippet(track.path, it) },
        onToggleFavorite = { viewModel.toggleFavorite(track) },
        onShowAddToPlaylist = { viewModel.showAddToPlaylist(track) },
        onShowRenameTrackFile = { viewModel.showRenameTrackFile(track) },
        onShowDeleteTrackFile = { viewModel.showDeleteTrackFile(track) },
        onPlay = { viewModel.playTrack(track, displayTracks, match?.timeMs ?: 0L) },
        onPlayAndExpand = {
            viewModel.playTrack(track, displayTracks, match?.timeMs ?: 0L)
            viewModel.setPlayerExpanded(true)
        },
        swipeToDeleteFile = true,
        compact = compactTrackRows,
    )
}
