package cn.prilezo.ycmusics

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.session.MediaController
import cn.prilezo.ycmusics.data.PlayMode
import cn.prilezo.ycmusics.data.Track
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = MediaRepository(application)
    private val database = LocalMusicDatabase(application)

    internal val _uiState = MutableStateFlow(AppUiState())

    private var controller: MediaController? = null

    private var lyricJob: Job? = null

    private var lyricConfirmJob: Job? = null

    internal var lyricRequestId: Long = 0L

    private var predictedShuffleTracks: List<Track> = emptyList()

    fun updateLyricMatchTrack(value: String) {
        _uiState.update { state ->
            val dialog = state.lyricMatchDialog ?: return@update state
            state.copy(lyricMatchDialog = dialog.copy(trackName = value))
        }
    }

    fun dismissLyricMatchDialog() {
        lyricConfirmJob?.cancel()
        _uiState.update { state ->
            val dialog = state.lyricMatchDialog ?: return@update state
            // Nothing was replaced, so closing the dialog is enough.
            if (dialog.previousRawLyrics == state.rawLyrics && dialog.previousLyrics == state.lyrics) {
                state.copy(lyricMatchDialog = null)
            } else {
                // Restore the lyrics that were shown before the match dialog replaced them.
                val lines = dialog.previousLyrics
                // A negative index (position before every line) is clamped to 0, so the first line
                // is shown.
                val activeIndex = lines.indexOfLastBeforeOrAt(state.positionMs).coerceAtLeast(0)
                state.copy(
                    lyricMatchDialog = null,
                    lyrics = lines,
                    rawLyrics = dialog.previousRawLyrics,
                    lyricOffsetMs = dialog.previousLyricOffsetMs,
                    infoText = "",
                    currentLyricIndex = activeIndex,
                )
            }
        }
    }

    fun startConfirmedLyricMatch() {
        val dialog = _uiState.value.lyricMatchDialog ?: return
        lyricConfirmJob?.cancel()
        // A service result is accepted as-is only when it has lyrics and the user left it
        // unedited. Anything else goes through a manual search with the shown names.
        if (dialog.rawLyrics.isNotBlank() && !dialog.isEditing && !hasEditedIdentity(dialog)) {
            confirmLyricServiceMatch(dialog)
        } else {
            startManualLyricMatch(dialog.trackPath, dialog.artistName, dialog.trackName)
        }
    }

    private fun confirmLyricServiceMatch(dialog: LyricMatchDialogState) {
        // Only confirm for the track still playing. If it changed, return without touching the
        // dialog.
        val track = _uiState.value.currentTrack?.takeIf { it.path == dialog.trackPath } ?: return
        lyricJob?.cancel()
        lyricConfirmJob?.cancel()
        _uiState.update {
            it.copy(
                lyricMatchDialog = null,
                infoText = "正在保存确认后的歌词...",
                lyricsLoading = false,
            )
        }
        // Bumping the id invalidates any lyric load still in flight for this or an earlier track.
        val requestId = ++lyricRequestId
        lyricJob = viewModelScope.launch {
            // The song id is the value after "id=" up to the next "&". For example, "x?id=42&s=1"
            // gives "42", and a URL without "id=" gives "".
            val accepted = repository.confirmLyricMatch(
                track = track,
                matchedSongId = dialog.coverUrl.substringAfter("id=", "").substringBefore("&"),
                matchedSongName = dialog.trackName,
                matchedArtistName = dialog.artistName,
                rawLyric = dialog.rawLyrics,
                coverUrl = dialog.coverUrl,
                score = 100.0,
            )
            // Drop the result if another lyric request started or the track changed while saving.
            // Otherwise stale lyrics would overwrite the current ones.
            if (requestId != lyricRequestId || _uiState.value.currentTrack?.path != track.path) return@launch
            if (accepted) {
                database.saveSavedLyricMatch(
                    trackPath = track.path,
                    kind = "metaService",
                    matchedSongId = dialog.coverUrl.substringAfter("id=", "").substringBefore("&"),
                    matchedSongName = dialog.trackName,
                    matchedArtistName = dialog.artistName,
                    rawLyric = dialog.rawLyrics,
                    coverUrl = dialog.coverUrl,
                )
                _uiState.update { state ->
                    state.copy(
                        lyrics = SubtitleParser.parseLrc(dialog.rawLyrics),
                        rawLyrics = dialog.rawLyrics,
                        lyricMatchDialog = null,
                        currentCoverPath = dialog.coverUrl.ifBlank { state.currentCoverPath },
                        infoText = "歌词已保存",
                    )
                }
            } else {
                _uiState.update { it.copy(infoText = "歌词保存失败，请重新选择搜索结果") }
            }
        }
    }

    fun cyclePlayMode() {
        // Cycle order: Sequence → RepeatAll → Shuffle → RepeatOne → Sequence.
        val next = when (_uiState.value.playMode) {
            PlayMode.Sequence -> PlayMode.RepeatAll
            PlayMode.RepeatAll -> PlayMode.Shuffle
            PlayMode.Shuffle -> PlayMode.RepeatOne
            PlayMode.RepeatOne -> PlayMode.Sequence
        }
        setPlayMode(next)
        savePlaybackStateSoon(force = true)
    }

    fun setPlayModeFromUi(mode: PlayMode, showSourcePlaylist: Boolean = false) {
        if (showSourcePlaylist) showPlaybackSourcePlaylist()
        setPlayMode(mode)
        savePlaybackStateSoon(force = true)
    }

    fun returnToPlaybackSourcePlaylist() {
        showPlaybackSourcePlaylist()
        savePlaybackStateSoon(force = true)
    }

    private fun showPlaybackSourcePlaylist() {
        val state = _uiState.value
        // Fall back to the selected playlist when no playback source was recorded.
        val playlist = state.playbackSourcePlaylist ?: state.selectedPlaylist
        _uiState.update {
            it.copy(
                currentScreen = state.playbackSourceScreen,
                selectedPlaylist = playlist,
                searchQueryInput = "",
                isPlaylistDetailVisible = playlist != null && state.playbackSourceScreen != AppScreen.AllSongs,
                isQuickSearchOpen = false,
                screenChangedAtMs = System.currentTimeMillis(),
            )
        }
        // Rerun the search at once, because the query was just cleared.
        applySearchNow()
    }

    private fun playRandomFromCurrentQueue() {
        val state = _uiState.value
        val currentPath = state.currentTrack?.path
        // The current track is excluded so shuffle doesn't pick it again while others exist.
        val queue = state.queue.ifEmpty { state.filteredTracks }.filter { it.path != currentPath }
        val predictedPaths = queue.map { it.path }.toSet()
        // A predicted track is used only if it is still in the candidate set.
        val prediction = predictedShuffleTracks.firstOrNull { it.path in predictedPaths }
        // With no other candidate, the current track replays. With no current track either,
        // nothing happens.
        val nextTrack = prediction ?: queue.randomOrNull() ?: state.currentTrack ?: return
        // Consume the prediction so it isn't picked twice.
        predictedShuffleTracks = predictedShuffleTracks.filterNot { it.path == nextTrack.path }
        viewModelScope.launch {
            resetMedia3Retry(nextTrack.path)
            // Without a controller, state is left unchanged.
            val controller = controller ?: return@launch
            _uiState.update {
                it.copy(
                    currentTrack = nextTrack,
                    positionMs = 0,
                    isPlaying = true,
                    shouldPreparePlayer = true,
                )
            }
            addRecentTrack(nextTrack)
            loadLyrics(nextTrack)
            // The engine gets the full queue, including the current track, not the filtered
            // candidates.
            playWithCurrentEngine(controller, state.config, state.queue.ifEmpty { state.filteredTracks }, nextTrack, 0L, resume = true)
            savePlaybackStateSoon(force = true)
            schedulePlaybackPrefetch()
        }
    }

    private fun playRelativeFromCurrentQueue(step: Int, wrap: Boolean = false) {
        val state = _uiState.value
        // Queue falls back to the filtered tracks, then to all tracks.
        val queue = state.queue.ifEmpty { state.filteredTracks }.ifEmpty { state.tracks }
        val currentPath = state.currentTrack?.path ?: return
        val currentIndex = queue.indexOfFirst { it.path == currentPath }.takeIf { it >= 0 } ?: return
        // With wrap, floorMod keeps the index in range. For example, index 0, step -1, size 5
        // gives 4. Without wrap, the index is clamped to the queue ends.
        val nextIndex = if (wrap) {
            Math.floorMod(currentIndex + step, queue.size)
        } else {
            (currentIndex + step).coerceIn(0, queue.lastIndex)
        }
        // At an end without wrap, or with a one-track queue, stay on the current track.
        if (nextIndex == currentIndex) return
        val nextTrack = queue.getOrNull(nextIndex) ?: return
        viewModelScope.launch {
            resetMedia3Retry(nextTrack.path)
            val controller = controller ?: return@launch
            _uiState.update {
                it.copy(
                    currentTrack = nextTrack,
                    positionMs = 0,
                    isPlaying = true,
                    shouldPreparePlayer = true,
                )
            }
            addRecentTrack(nextTrack)
            loadLyrics(nextTrack)
            playWithCurrentEngine(controller, state.config, queue, nextTrack, 0L, resume = true)
            savePlaybackStateSoon(force = true)
            schedulePlaybackPrefetch()
        }
    }
}
