package cn.prilezo.ycmusics

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.prilezo.ycmusics.data.MusicRepository
import cn.prilezo.ycmusics.data.PlaylistSummary
import cn.prilezo.ycmusics.data.Track
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = MusicRepository(application)
    private val _uiState = MutableStateFlow(AppUiState())
    private var searchJob: Job? = null

    fun refreshByScan() {
        viewModelScope.launch {
            runBusy("扫描 WebDAV 曲库中...") {
                scanLibrary()
            }
        }
    }

    fun syncLyrics() {
        viewModelScope.launch {
            runBusy("同步歌词中...") {
                syncLyricsBlock()
            }
        }
    }

    fun setScreen(screen: AppScreen) {
        _uiState.update {
            it.copy(
                screen = screen,
                searchQuery = "",
                selectedPlaylist = if (screen == AppScreen.AllSongs) null else it.selectedPlaylist,
                playlistDetailOpen = false,
            )
        }
        // Runs after the update so the search sees the new screen and cleared query.
        applySearchNow()
        savePlaybackStateSoon(force = true)
    }

    fun setSearchQuery(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
        // Cancelling the pending job keeps an earlier query from being applied after a newer one.
        searchJob?.cancel()
        // Debounce: apply the search only after typing pauses
        searchJob = viewModelScope.launch {
            delay(250)
            applySearchNow()
        }
    }

    fun selectPlaylist(playlist: PlaylistSummary) {
        _uiState.update {
            it.copy(
                selectedPlaylist = playlist,
                playlistDetailOpen = true,
            )
        }
        applySearchNow()
        savePlaybackStateSoon(force = true)
    }

    fun showPlaylistList() {
        _uiState.update {
            it.copy(searchQuery = "", playlistDetailOpen = false)
        }
        applySearchNow()
        savePlaybackStateSoon(force = true)
    }

    fun setPlayerExpanded(expanded: Boolean) {
        _uiState.update { it.copy(playerExpanded = expanded) }
        savePlaybackStateSoon(force = true)
    }

    fun clearStatusMessage() {
        // Returns the same state when there is no message, leaving the value unchanged.
        _uiState.update { if (it.statusMessage != null) it.copy(statusMessage = null) else it }
    }

    fun dismissMiniPlayer() {
        _uiState.update { it.copy(miniPlayerDismissed = true) }
    }

    fun toggleFavorite(track: Track) {
        viewModelScope.launch {
            // Favorite status is read from the current UI state when this coroutine runs, not from
            // the track, and flipped; a path already among the favorites gets favorite = false.
            val currentlyFavorite = track.path in favoriteNames(_uiState.value)
            val favorite = !currentlyFavorite
            // When synced is false, the playlists still come from this call and the status message
            // adds a pending-WebDAV-sync note.
            val (updatedPlaylists, synced) = repository.setFavorite(
                config = _uiState.value.config,
                track = track,
                favorite = favorite,
                playlists = _uiState.value.playlists,
            )
            _uiState.update {
                it.copy(
                    playlists = updatedPlaylists,
                    statusMessage = buildString {
                        append(if (favorite) "已收藏：" else "已取消收藏：")
                        append(track.name)
                        if (!synced) append("，WebDAV 待同步")
                    },
                )
            }
            applySearchNow()
        }
    }

    fun showAddToPlaylist(track: Track) {
        _uiState.update {
            it.copy(addToPlaylistTrack = track, addToPlaylistName = "")
        }
    }

    fun hideAddToPlaylist() {
        _uiState.update { it.copy(addToPlaylistTrack = null, addToPlaylistName = "") }
    }

    fun showRenameTrackFile(track: Track) {
        _uiState.update {
            // The field starts with the track's current name.
            it.copy(renameTrackFile = track, renameTrackFileName = track.name)
        }
    }

    fun hideRenameTrackFile() {
        _uiState.update { it.copy(renameTrackFile = null, renameTrackFileName = "") }
    }

    fun updateRenameTrackFileName(name: String) {
        _uiState.update { it.copy(renameTrackFileName = name) }
    }

    fun renameTrackFile() {
        // Both values are read before launching, so the rename uses what was in the dialog at call
        // time; with no track pending, nothing happens.
        val track = _uiState.value.renameTrackFile ?: return
        val newBaseName = _uiState.value.renameTrackFileName
        viewModelScope.launch {
            runBusy("正在重命名文件...") {
                renameTrackFileBlock(track, newBaseName)
            }
        }
    }

    fun showDeleteTrackFile(track: Track) {
        _uiState.update { it.copy(deleteTrackFile = track) }
    }
}
