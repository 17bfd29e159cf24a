package cn.prilezo.ycmusics

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import cn.prilezo.ycmusics.data.PlayMode
import cn.prilezo.ycmusics.data.Track
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    // Main UI state
    private val _uiState = MutableStateFlow(AppUiState())
    // Active playback engine
    private var playbackEngine = PlaybackEngine.Media3
    // Media3 session controller
    private var controller: MediaController? = null
    // Tracks Media3 retry count
    private var media3RetryCount = 0
    // Path of track being retried
    private var media3RetryTrackPath: String? = null
    // System time of last Media3 seek
    private var lastMedia3SeekAtMs = 0L
    // Cached upcoming tracks for shuffle
    private var predictedShuffleTracks: List<Track> = emptyList()

    /**
     * Handles a Media3 error with at most one delayed retry per track. Errors while another engine
     * is active, or with no current track, are ignored.
     */
    private fun handleMedia3PlaybackError(error: PlaybackException) {
        if (playbackEngine != PlaybackEngine.Media3) return
        val track = _uiState.value.currentTrack ?: return
        DiagLogger.log(
            getApplication(),
            "Media3",
            "error track=${track.path} code=${error.errorCodeName} message=${error.localizedMessage} cause=${error.cause?.localizedMessage}"
        )
        // A different track path gets a fresh retry budget. The same path keeps its count, so
        // repeated errors cannot loop.
        if (media3RetryTrackPath != track.path) {
            resetMedia3Retry(track.path)
        }
        val message = playbackErrorMessage(error)
        // Measured from the last seek. While lastMedia3SeekAtMs is still 0, this is never within 5
        // s.
        val nearStartup = System.currentTimeMillis() - lastMedia3SeekAtMs <= 5_000L
        // Error 3003 shortly after a seek: reseek once at the saved position
        if (error.errorCode == 3003 && nearStartup && media3RetryCount < 1) {
            media3RetryCount += 1
            _uiState.update {
                it.copy(
                    notice = "远端随机读取失败，正在重新定位播放...",
                    error = null,
                    isBuffering = true
                )
            }
            // After 1 s, retry only if Media3 is still the engine and the same track is current,
            // since the user may have moved on.
            viewModelScope.launch {
                delay(1_000L)
                val player = controller ?: return@launch
                val state = _uiState.value
                if (playbackEngine != PlaybackEngine.Media3) return@launch
                if (state.currentTrack?.path != track.path) return@launch
                runCatching {
                    // An empty queue falls back to filteredTracks, then to all tracks.
                    val queue = state.queue.ifEmpty { state.filteredTracks }.ifEmpty { state.tracks }
                    setPlayerWindow(player, state.config, queue, track, state.positionMs)
                    player.play()
                }.onFailure { error ->
                    _uiState.update {
                        it.copy(
                            isPlaying = false,
                            isBuffering = false,
                            error = "重新定位失败：${error.localizedMessage ?: error.javaClass.simpleName}"
                        )
                    }
                }
            }
            return
        }
        // Both branches share one counter, so a track gets one retry in total, reseek or plain.
        if (media3RetryCount < 1) {
            media3RetryCount += 1
            _uiState.update {
                it.copy(
                    notice = "播放异常，正在重试：${track.name}",
                    error = null,
                    isBuffering = true
                )
            }
            viewModelScope.launch {
                delay(1_000L)
                val player = controller ?: return@launch
                val state = _uiState.value
                if (playbackEngine != PlaybackEngine.Media3) return@launch
                if (state.currentTrack?.path != track.path) return@launch
                runCatching {
                    val queue = state.queue.ifEmpty { state.filteredTracks }.ifEmpty { state.tracks }
                    setPlayerWindow(player, state.config, queue, track, state.positionMs)
                    player.play()
                }.onFailure { error ->
                    _uiState.update {
                        it.copy(
                            isPlaying = false,
                            isBuffering = false,
                            error = "播放重试失败：${error.localizedMessage ?: error.javaClass.simpleName}"
                        )
                    }
                }
            }
            return
        }
        _uiState.update {
            it.copy(
                isPlaying = false,
                isBuffering = false,
                error = "播放失败：$message"
            )
        }
    }

    private fun resetMedia3Retry(trackPath: String?) {
        media3RetryTrackPath = trackPath
        media3RetryCount = 0
    }

    /**
     * Uses the first non-blank of code name, message and cause message, else the exception's class
     * name.
     */
    private fun playbackErrorMessage(error: PlaybackException): String {
        val parts = listOfNotNull(error.errorCodeName, error.localizedMessage, error.cause?.localizedMessage)
        return parts.firstOrNull { it.isNotBlank() } ?: error.javaClass.simpleName
    }

    private fun setPlayMode(mode: PlayMode) {
        val oldMode = _uiState.value.playMode
        // Applied even when the mode is unchanged, so the controller always matches the requested
        // mode.
        controller?.let { applyMedia3PlaybackMode(it, mode) }
        if (oldMode == mode) return
        if (mode != PlayMode.Shuffle) {
            predictedShuffleTracks = emptyList()
        }
        // State is updated before the queue rebuild and prefetch so that both read the new mode.
        _uiState.update { it.copy(playMode = mode) }
        rebuildMedia3QueueForCurrentMode()
        schedulePlaybackPrefetch()
    }

    private fun applyMedia3PlaybackMode(player: Player, mode: PlayMode) {
        player.shuffleModeEnabled = mode == PlayMode.Shuffle
        player.repeatMode = when (mode) {
            // Shuffle also repeats the whole queue.
            PlayMode.RepeatAll, PlayMode.Shuffle -> Player.REPEAT_MODE_ALL
            PlayMode.RepeatOne -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
    }
}
