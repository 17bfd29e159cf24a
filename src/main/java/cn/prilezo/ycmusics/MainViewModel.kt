package cn.prilezo.ycmusics

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioFocusRequest
import android.media.AudioManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.session.MediaController
import cn.prilezo.ycmusics.data.LyricLine
import cn.prilezo.ycmusics.data.LyricSyncStore
import cn.prilezo.ycmusics.data.MusicRepository
import cn.prilezo.ycmusics.data.SavedPlaybackState
import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.WebDavConfig
import cn.prilezo.ycmusics.data.normalizeBaseUrl
import cn.prilezo.ycmusics.media.CoverArtStore
import cn.prilezo.ycmusics.media.OnlineCoverClient
import cn.prilezo.ycmusics.vlcplayer.VlcAudioPlayer
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

class MainViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = MusicRepository(application)
    internal val _uiState = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    private var controller: MediaController? = null
    private var lyricJob: Job? = null
    private var lyricSearchJob: Job? = null
    private var progressJob: Job? = null
    private var saveStateJob: Job? = null
    private var searchJob: Job? = null
    private var trackFilterJob: Job? = null
    private var prefetchJob: Job? = null
    private var cachedTracksJob: Job? = null
    internal var lyricRequestId = 0L
    internal var lyricSearchRequestId = 0L
    private var vlcPlayerOrNull: VlcAudioPlayer? = null
    private var pausedByAudioFocusLoss = false
    private val audioManager = application.getSystemService(AudioManager::class.java)
    private var vlcAudioFocusRequest: AudioFocusRequest? = null
    private val vlcAudioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { change ->
        handleVlcAudioFocusChange(change)
    }
    private val becomingNoisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Becoming noisy means audio is about to reroute to the speaker, for example when
            // headphones are unplugged, so VLC playback is paused.
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                pauseVlcForAudioInterruption()
            }
        }
    }
    internal var playbackEngine = PlaybackEngine.Media3
    private var searchHaystacks: Map<String, String> = emptyMap()
    internal var restoredPlayback = false
    private var lastSavedAtMs = 0L
    private var lastPushedLyricLine: String? = null
    // Tracks looked up by path.
    internal var trackByPath: Map<String, Track> = emptyMap()

    internal var savedPlaybackState = SavedPlaybackState()

    private var lastRecentTrackPath = ""

    private var predictedShuffleTracks: List<Track> = emptyList()

    internal val lyricSyncStore = LyricSyncStore(application)
    internal val coverArtStore = CoverArtStore(application)
    private val onlineCoverClient = OnlineCoverClient()
    private var coverArtJob: Job? = null
    internal val lyricCache = LinkedHashMap<String, List<LyricLine>>()
    internal val rawLyricCache = LinkedHashMap<String, String>()

    private var searchHaystackTracks: List<Track>? = null

    // media3 auto-retry state.
    private var media3RetryTrackPath: String? = null
    private var media3RetryCount = 0

    private var lastMedia3SeekAtMs = 0L

    private var lyricAutoSyncJob: Job? = null
    private var lyricConfirmJob: Job? = null
    private var lyricSeekTargetIndex: Int? = null      // The lyric seek target
    private var lyricSeekLockUntilMs = 0L              // Deadline to lock the local lyric index during a seek

    init {
        // The receiver is not exported, so only system broadcasts of the noisy action reach it,
        // not other apps.
        ContextCompat.registerReceiver(
            application,
            becomingNoisyReceiver,
            IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Any action string other than these three is ignored.
        PlaybackActionBus.register(object : PlaybackActionBus.Handler {
            override fun onPlaybackAction(action: String) {
                when (action) {
                    "cn.prilezo.ycmusics.action.PLAY_PAUSE" -> playPause()
                    "cn.prilezo.ycmusics.action.PREVIOUS" -> previous()
                    "cn.prilezo.ycmusics.action.NEXT" -> next()
                }
            }
        })

        // With collectLatest, a new value cancels the handler still running for the previous one,
        // so each handler must tolerate being cut off midway.
        viewModelScope.launch {
            repository.webDavConfig.collectLatest { config ->
                onWebDavConfigChanged(config)
            }
        }
        viewModelScope.launch {
            repository.playMode.collectLatest { mode ->
                onPlayModeChanged(mode)
            }
        }
        viewModelScope.launch {
            repository.playbackState.collectLatest { state ->
                onPlaybackStateChanged(state)
            }
        }
        viewModelScope.launch {
            repository.playbackCacheMaxBytes.collectLatest { bytes ->
                onPlaybackCacheMaxBytesChanged(bytes)
            }
        }
        viewModelScope.launch {
            repository.loudnessNormalization.collectLatest { enabled ->
                onLoudnessNormalizationChanged(enabled)
            }
        }
        // Tracks are compared by path only, so a copy of the same track with other fields changed
        // does not rerun onCurrentTrackChanged. collectLatest cancels an unfinished handler as
        // soon as a different track arrives.
        viewModelScope.launch {
            _uiState
                .map { it.currentTrack }
                .distinctUntilChanged { track1, track2 -> track1?.path == track2?.path }
                .collectLatest { track -> onCurrentTrackChanged(track) }
        }
        connectController()
    }

    fun updateConfig(config: WebDavConfig) {
        // Only the in-memory UI state changes here; nothing is persisted until saveConfig runs.
        _uiState.update { it.copy(config = config) }
    }

    fun saveConfig() {
        viewModelScope.launch {
            // The base URL is normalized once here, and the same copy is both persisted and
            // written back to the UI state, so the field shows exactly what was saved.
            val config = _uiState.value.config.copy(baseUrl = normalizeBaseUrl(_uiState.value.config.baseUrl))
            runBusy("保存配置中...") {
                repository.saveConfig(config)
                _uiState.update { it.copy(config = config, status = "配置已保存，正在刷新...") }
                refreshTracks()
                // The block's last value is the status read after refreshTracks finishes, so any
                // status that refresh sets replaces the "saved" message.
                _uiState.value.status
            }
        }
    }
}
