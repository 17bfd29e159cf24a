package cn.prilezo.ycmusics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.prilezo.ycmusics.data.LyricSearchMatch
import cn.prilezo.ycmusics.data.Track

/**
 * One lazy-list track row per index; index must be within items, and row numbers start at 1 (index
 * 0 shows as 1).
 */
private class PlaylistTracksItemContent(
    private val items: List<Track>,
    private val state: AppUiState,
    private val favoriteNames: Set<String>,
    private val viewModel: MainViewModel,
    private val compactTrackRows: Boolean,
) : LazyItemScope.(Int) -> Unit {
    @Suppress("UnusedReceiverParameter")
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val track = items[index]
        // Null when the track has no lyric search hit, so no snippet is shown.
        val match: LyricSearchMatch? = state.lyricSearchMatches[track.path]
        // Current, favorite and cached are all matched by track path.
        TrackRow(
            track = track,
            number = index + 1,
            isCurrent = state.currentTrack?.path == track.path,
            isFavorite = track.path in favoriteNames,
            isCached = track.path in state.cachedTrackPaths,
            lyricSnippet = match?.snippet,
            null,
            onClick = remember(viewModel, track) { TrackAction1(viewModel, track) },
            onPlayNext = remember(viewModel, track) { TrackAction2(viewModel, track) },
            onFavorite = remember(viewModel, track) { TrackAction3(viewModel, track) },
            onRemoveFavorite = remember(viewModel, track) { TrackAction4(viewModel, track) },
            onRename = remember(viewModel, track, state, match) { TrackAction5(viewModel, track, state, match) },
            onRemove = remember(viewModel, track, state, match) { TrackAction6(viewModel, track, state, match) },
            compact = compactTrackRows,
        )
    }
}
