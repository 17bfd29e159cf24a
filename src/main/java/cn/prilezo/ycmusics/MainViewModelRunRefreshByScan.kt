/*
 * Rescans the library, shows scan progress in statusMessage, then replaces the tracks, playlists
 * and trackByPath lookup and resets the selection to an all-songs playlist. Search, cached track
 * marks and playback restore then rerun in that order against the new state.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.PlaylistSummary

import kotlinx.coroutines.flow.update

suspend fun MainViewModel.runRefreshByScan(): String {
    val result = repository.refreshByScan(_uiState.value.config) { scanned, detail ->
        _uiState.update { it.copy(statusMessage = scanStatusText(scanned, detail)) }
    }
    _uiState.update {
        trackByPath = result.tracks.associateBy { track -> track.path }
        it.copy(
            tracks = result.tracks,
            playlists = result.playlists,
            selectedPlaylist = PlaylistSummary("所有歌曲", result.tracks.map { track -> track.path }),
            librarySource = result.source,
        )
    }
    applySearchNow()
    refreshCachedTrackMarks()
    // Clearing the flag lets restorePlaybackIfNeeded run again for the rescanned library.
    restoredPlayback = false
    restorePlaybackIfNeeded()
    // For example, with five system playlists the first three keys are joined with "、"; with none,
    // names is blank and the suffix is dropped.
    val names = result.playlists.system.keys.take(3).joinToString("、")
    return "扫描完成：${result.tracks.size} 首，系统推荐 ${result.playlists.system.size} 个${if (names.isNotBlank()) "：$names" else ""}"
}
