package cn.prilezo.ycmusics

import android.app.Application
import android.content.ComponentName
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.vlcplayer.VlcAudioPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(AppUiState())

    private var controller: MediaController? = null
    private var progressJob: Job? = null
    private var vlcPlayerOrNull: VlcAudioPlayer? = null

    private lateinit var playbackEngine: PlaybackEngine

    private val audioManager: AudioManager = application.getSystemService(AudioManager::class.java)

    private val vlcAudioFocusChangeListener =
        AudioManager.OnAudioFocusChangeListener { focusChange -> handleVlcAudioFocusChange(focusChange) }

    private var vlcAudioFocusRequest: AudioFocusRequest? = null

    private var pausedByAudioFocusLoss = false

    private fun requestVlcAudioFocus(): Boolean {
        // Clears any pending focus-loss pause so a stale flag cannot trigger an unwanted resume.
        pausedByAudioFocusLoss = false
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The request is built once and cached, so abandonAudioFocusRequest receives the same
            // object that was granted.
            val request =
                vlcAudioFocusRequest
                    ?: AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build(),
                        )
                        .setOnAudioFocusChangeListener(vlcAudioFocusChangeListener)
                        .build()
                        .also { vlcAudioFocusRequest = it }
            audioManager.requestAudioFocus(request)
        } else {
            @Suppress("DEPRECATION")
            audioManager.requestAudioFocus(
                vlcAudioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN,
            )
        }
        // Any result other than AUDIOFOCUS_REQUEST_GRANTED, including a delayed grant, counts as
        // not granted.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private fun abandonVlcAudioFocus() {
        // Giving up focus also drops the flag, so a later gain does nothing.
        pausedByAudioFocusLoss = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vlcAudioFocusRequest?.let(audioManager::abandonAudioFocusRequest)
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(vlcAudioFocusChangeListener)
        }
    }

    private fun handleVlcAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            // Ducking is handled as a full pause rather than lowering the volume.
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
            -> pauseVlcForAudioInterruption()

            AudioManager.AUDIOFOCUS_GAIN -> resumeVlcAfterAudioFocusGain()
        }
    }

    private fun pauseVlcForAudioInterruption() {
        // Only an engine that is actually playing gets flagged. This lets a later focus gain
        // resume just what the loss paused, never music the user had stopped.
        if (playbackEngine != PlaybackEngine.Vlc || !_uiState.value.isPlaying) return
        pausedByAudioFocusLoss = true
        viewModelScope.launch(Dispatchers.IO) {
            val paused = vlcPlayerOrNull?.pause() ?: false
            updateVlcPlayingStateImmediately(paused)
            syncVlcPlayer()
        }
    }

    private fun resumeVlcAfterAudioFocusGain() {
        // Focus gain resumes only after a pause caused by focus loss.
        if (playbackEngine != PlaybackEngine.Vlc || !pausedByAudioFocusLoss) return
        pausedByAudioFocusLoss = false
        viewModelScope.launch(Dispatchers.IO) {
            val playing = vlcPlayerOrNull?.resume() ?: false
            updateVlcPlayingStateImmediately(playing)
            syncVlcPlayer()
        }
    }

    // Reads the VLC player state off the main thread and mirrors it into the UI state and notification.
    private suspend fun syncVlcPlayer(
        track: Track? = _uiState.value.currentTrack,
    ) {
        if (playbackEngine != PlaybackEngine.Vlc) return
        val player = vlcPlayerOrNull ?: return
        // The snapshot is taken on the IO dispatcher; the fields below all come from that one
        // snapshot.
        val snapshot = withContext(Dispatchers.IO) { player.snapshot() }
        _uiState.update {
            it.copy(
                currentTrack = track,
                isPlaying = snapshot.isPlaying,
                isBuffering = false,
                positionMs = snapshot.positionMs,
                durationMs = snapshot.durationMs,
            )
        }
        if (track != null) {
            VlcPlaybackNotification.show(
                getApplication<Application>(),
                track,
                snapshot.isPlaying,
                snapshot.positionMs,
                snapshot.durationMs,
            )
        } else {
            // Without a track, the notification is removed instead of shown empty.
            VlcPlaybackNotification.cancel(getApplication<Application>())
        }
        updateCurrentLyric(snapshot.positionMs)
        savePlaybackStateSoon()
    }

    private fun updateVlcPlayingStateImmediately(isPlaying: Boolean) {
        if (playbackEngine != PlaybackEngine.Vlc) return
        // The state is captured before the update so the notification reuses the last known
        // position and duration.
        val state = _uiState.value
        _uiState.update { it.copy(isPlaying = isPlaying, isBuffering = false) }
        val currentTrack = state.currentTrack ?: return
        VlcPlaybackNotification.show(
            getApplication<Application>(),
            currentTrack,
            isPlaying,
            state.positionMs,
            state.durationMs,
        )
    }
    private var trackByPath: Map<String, Track> = emptyMap()
    fun syncPlayer(
        player: Player,
    ) {
        if (playbackEngine == PlaybackEngine.Vlc) return
        // Media3 reports an unknown duration as C.TIME_UNSET, so it becomes 0, as does any
        // negative value. For example, a stream with no known length shows durationMs = 0.
        val duration = player.duration.takeIf { it != C.TIME_UNSET }?.coerceAtLeast(0L) ?: 0L
        val position = player.currentPosition.coerceAtLeast(0L)
        val mediaId = player.currentMediaItem?.mediaId.orEmpty()
        val previousTrackPath = _uiState.value.currentTrack?.path
        // A blank media id keeps the current track. A non-blank id not found in trackByPath yields
        // null, which clears currentTrack.
        val currentTrack = if (mediaId.isNotBlank()) {
            trackByPath[mediaId]
        } else {
            _uiState.value.currentTrack
        }
        _uiState.update {
            it.copy(
                currentTrack = currentTrack,
                isPlaying = player.isPlaying,
                isBuffering = player.playbackState == Player.STATE_BUFFERING,
                positionMs = position,
                durationMs = duration,
            )
        }
        updateCurrentLyric(position)
        if (currentTrack != null) {
            savePlaybackStateSoon()
            // Recent-track and lyric loading run only when the path changes, not on every progress
            // poll. On the first sync previousTrackPath is null, so any track counts as changed.
            if (previousTrackPath != currentTrack.path) {
                addRecentTrack(currentTrack)
                loadLyrics(currentTrack)
            }
        }
    }

    private fun connectController() {
        val appContext = getApplication<Application>()
        val sessionToken = SessionToken(
            appContext,
            ComponentName(appContext, PlaybackService::class.java),
        )
        val controllerFuture = MediaController.Builder(appContext, sessionToken).buildAsync()
        controllerFuture.addListener(
            {
                // The listener runs on the main executor after the future completes, so get()
                // returns without waiting.
                controller = controllerFuture.get()
                controller?.let { connectedController ->
                    connectedController.addListener(
                        object : Player.Listener {
                            override fun onIsPlayingChanged(isPlaying: Boolean) {
                                if (playbackEngine != PlaybackEngine.Vlc) {
                                    syncPlayer(connectedController)
                                    savePlaybackStateSoon(requirePersisted = true)
                                }
                            }

                            override fun onPlaybackStateChanged(playbackState: Int) {
                                if (playbackEngine != PlaybackEngine.Vlc) {
                                    syncPlayer(connectedController)
                                    savePlaybackStateSoon(requirePersisted = true)
                                }
                            }

                            // syncPlayer itself returns early under the VLC engine, so only the
                            // save step has effect there.
                            override fun onMediaItemTransition(
                                mediaItem: MediaItem?,
                                reason: Int,
                            ) {
                                syncPlayer(connectedController)
                                savePlaybackStateSoon(requirePersisted = true)
                            }
                        },
                    )
                    syncPlayer(connectedController)
                    restorePlaybackIfNeeded()
                    // Polls every 500 ms while playing and every 1000 ms otherwise. The loop ends
                    // once the controller reports a connection error.
                    progressJob = viewModelScope.launch {
                        while (connectedController.connectionError == null) {
                            delay(if (connectedController.isPlaying) 500 else 1000)
                            syncPlayer(connectedController)
                        }
                    }
                }
            },
            ContextCompat.getMainExecutor(appContext),
        )
    }
}
