/*
 * Adds a track to a custom playlist, stores the result in UI state, then reruns the search.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.addTrackToCustomPlaylist

import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.runAddTrackToPlaylist(playlistName: String, track: Track) {
    val name = playlistName.trim()
    // A name that is blank after trimming is ignored, so nothing changes.
    if (name.isBlank()) return
    val (nextPlaylists, webDavOk) = repository.addTrackToCustomPlaylist(
        config = _uiState.value.config,
        track = track,
        playlistName = name,
        currentPlaylists = _uiState.value.playlists
    )
    // Clears addToPlaylistTrack and newPlaylistName; the status message says whether the WebDAV
    // sync succeeded.
    _uiState.update {
        it.copy(
            playlists = nextPlaylists,
            statusMessage = if (webDavOk) "已加入歌单并同步 WebDAV：$name" else "已加入本地歌单，WebDAV 待同步：$name",
            addToPlaylistTrack = null,
            newPlaylistName = ""
        )
    }
    applySearchNow()
}
