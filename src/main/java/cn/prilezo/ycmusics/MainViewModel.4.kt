package cn.prilezo.ycmusics

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.session.MediaController
import cn.prilezo.ycmusics.data.MusicRepository
import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.TrackFileMutationResult
import cn.prilezo.ycmusics.data.normalizeWebDavPath
import cn.prilezo.ycmusics.vlcplayer.VlcAudioPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlin.math.max

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = MusicRepository(application)
    private var controller: MediaController? = null
    private var vlcPlayerOrNull: VlcAudioPlayer? = null
    private val _uiState = MutableStateFlow(AppUiState())
    private var playbackEngine: PlaybackEngine? = null
    private var trackByPath: Map<String, Track> = emptyMap()
    private var lastRecentTrackPath: String? = null

    internal suspend fun applyTrackFileMutation(
        oldPath: String,
        result: TrackFileMutationResult,
    ) {
        val normalizedPath = normalizeWebDavPath(oldPath)
        val updatedTrack = result.updatedTrack
        // Paths are compared after normalizeWebDavPath, so differently written forms of the same
        // path still match the current track.
        val isCurrent = _uiState.value.currentTrack?.path?.let { normalizeWebDavPath(it) } == normalizedPath
        // Position and play state are read before the state update so a renamed current track can
        // resume where it was.
        val resumePositionMs = _uiState.value.positionMs
        val shouldResume = _uiState.value.isPlaying
        // Swap in the changed track; a deleted track (null) drops out of the queue.
        val updatedQueue = _uiState.value.queue.mapNotNull { track ->
            if (normalizeWebDavPath(track.path) == normalizedPath) updatedTrack else track
        }
        // Playlists are remembered by name because the selection is looked up again in the new
        // list from result.
        val selectedName = _uiState.value.selectedPlaylist?.name.orEmpty()
        val sourceName = _uiState.value.playbackSourcePlaylist?.name.orEmpty()
        _uiState.update { state ->
            state.copy(
                tracks = result.tracks,
                filteredTracks = result.tracks,
                playlists = result.playlists,
                selectedPlaylist = findPlaylistByName(result.playlists, selectedName),
                playbackSourcePlaylist = findPlaylistByName(result.playlists, sourceName),
                queue = updatedQueue,
                currentTrack = if (isCurrent) updatedTrack else state.currentTrack,
                isPlaying = if (isCurrent && updatedTrack == null) false else state.isPlaying,
                isBuffering = if (isCurrent && updatedTrack == null) false else state.isBuffering,
                mutatingTrackPath = null,
                renameDraft = "",
                pendingDeleteTrack = null,
            )
        }
        // The lookup map uses raw paths as keys, not normalized ones.
        trackByPath = result.tracks.associateBy { it.path }
        applySearchNow()
        refreshCachedTrackMarks()
        // The current track was deleted: stop both players, release VLC audio focus and remove the
        // notification.
        if (isCurrent && updatedTrack == null) {
            controller?.stop()
            withContext(Dispatchers.IO) { vlcPlayerOrNull?.stop() }
            abandonVlcAudioFocus()
            VlcPlaybackNotification.cancel(getApplication())
        } else if (isCurrent && updatedTrack != null) {
            controller?.let {
                // An empty queue falls back to the full track list.
                val list = _uiState.value.queue.ifEmpty { result.tracks }
                playWithCurrentEngine(it, _uiState.value.config, list, updatedTrack, resumePositionMs, shouldResume)
            }
            loadLyrics(updatedTrack)
        }
        savePlaybackStateSoon(true)
    }

    fun playTrack(track: Track, queue: List<Track> = _uiState.value.filteredTracks, startPositionMs: Long = 0L) {
        viewModelScope.launch {
            DiagLogger.log(getApplication(), "Playback", "playTrack name=${track.name} path=${track.path} start=$startPositionMs queue=${queue.size}")
            resetMedia3Retry(track.path)
            val config = _uiState.value.config
            val returnScreen = _uiState.value.screen
            val samePlaylistPage = _uiState.value.selectedPlaylist
            updatePlaybackConnection(config)
            // Without a controller nothing is played and the UI state is left unchanged.
            val activeController = controller ?: return@launch
            // An empty queue falls back to all tracks.
            val effectiveQueue = queue.ifEmpty { _uiState.value.tracks }
            // Remember the screen and playlist playback was started from.
            _uiState.update {
                it.copy(
                    restoringPlayback = false,
                    playbackSourceScreen = returnScreen,
                    playbackSourcePlaylist = samePlaylistPage,
                    queue = effectiveQueue,
                    currentTrack = track,
                    isPlaying = true,
                    isBuffering = true,
                    positionMs = max(startPositionMs, 0L),
                )
            }
            addRecentTrack(track)
            loadLyrics(track)
            // Negative start positions are clamped to 0, matching the value stored in positionMs.
            playWithCurrentEngine(activeController, config, effectiveQueue, track, max(startPositionMs, 0L), true)
            savePlaybackStateSoon(true)
            schedulePlaybackPrefetch()
        }
    }

    private fun addRecentTrack(track: Track) {
        // Only consecutive plays of the same path are skipped; A, B, A still records A twice.
        if (lastRecentTrackPath == track.path) return
        lastRecentTrackPath = track.path
        viewModelScope.launch {
            val (playlists) = repository.addRecentTrack(_uiState.value.config, track, _uiState.value.playlists)
            _uiState.update { it.copy(playlists = playlists) }
        }
    }

    fun playPause(showSourcePlaylist: Boolean = false) {
        if (showSourcePlaylist) showPlaybackSourcePlaylist()
        // Returns when there is no controller, even in VLC mode.
        val activeController = controller ?: return
        if (playbackEngine == PlaybackEngine.Vlc) {
            viewModelScope.launch(Dispatchers.IO) {
                // Read before toggling: focus is requested only when starting playback and
                // released only after pausing.
                val wasPlaying = _uiState.value.isPlaying
                if (!wasPlaying && !requestVlcAudioFocus()) {
                    _uiState.update { it.copy(error = "无法获取音频焦点，暂不能播放") }
                    return@launch
                }
                // A missing VLC player counts as not playing.
                val playing = vlcPlayerOrNull?.playPause() ?: false
                updateVlcPlayingStateImmediately(playing)
                syncVlcPlayer()
                if (wasPlaying) abandonVlcAudioFocus()
            }
            return
        }
        if (activeController.isPlaying) {
            activeController.pause()
        } else {
            activeController.play()
        }
    }

}
