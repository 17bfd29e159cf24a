/*
 * Loads the WebDAV library, streaming scan progress into the status message. It publishes tracks,
 * playlists and a default "all" selection, and indexes tracks by path before refreshing search,
 * cache marks and playback. It returns a summary text.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.PlaylistSummary
import cn.prilezo.ycmusics.data.WebDavConfig

import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.loadLibraryCoroutine(config: WebDavConfig): String {
    val result = repository.loadLibrary(config) { progress, status ->
        _uiState.update { it.copy(statusMessage = scanStatusText(progress, status)) }
    }
    trackByPath = result.tracks.associateBy { it.path }
    _uiState.update {
        it.copy(
            tracks = result.tracks,
            playlists = result.playlists,
            // Without an "all" playlist, every loaded track is listed
            selectedPlaylist = PlaylistSummary("所有歌曲", result.playlists.all.ifEmpty { result.tracks.map { track -> track.path } }),
            librarySource = result.source,
        )
    }
    applySearchNow()
    refreshCachedTrackMarks()
    restorePlaybackIfNeeded()
    // Shows at most the first three system playlist names, while the count covers all of them;
    // with five, three names are listed after "5".
    val systemPlaylistNames = result.playlists.system.keys.take(3).joinToString("、")
    return "曲库加载完成：${result.tracks.size} 首，系统推荐 ${result.playlists.system.size} 个${if (systemPlaylistNames.isNotBlank()) "：$systemPlaylistNames" else ""}"
}
