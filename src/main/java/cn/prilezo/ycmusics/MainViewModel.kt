/*
 * Acts as the single view model behind the music app's UI. It holds one AppUiState flow and drives
 * two playback engines: a Media3 MediaController connected to PlaybackService, and a VLC player
 * created on demand for tracks that need it. In init, repository flows for the WebDAV config, play
 * mode, saved playback state, cache limit and loudness setting feed apply handlers, while user
 * actions update the state and launch coroutines in viewModelScope. Media3 listeners, a polling
 * loop and VLC snapshots report playback back through syncPlayer and syncVlcPlayer, which move the
 * position, the highlighted lyric line and a throttled saved state. Lyrics, cover art, search
 * filtering, prefetch and cache marks each run in their own Job, which is cancelled and replaced
 * on every new request. Restoring the last track happens once, after the library, the saved state
 * and the controller are all available.
 */
package cn.prilezo.ycmusics

import android.annotation.SuppressLint
import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import cn.prilezo.ycmusics.data.LyricLine
import cn.prilezo.ycmusics.data.LyricSyncStore
import cn.prilezo.ycmusics.data.MusicRepository
import cn.prilezo.ycmusics.data.PlayMode
import cn.prilezo.ycmusics.data.PlaylistSummary
import cn.prilezo.ycmusics.data.Playlists
import cn.prilezo.ycmusics.data.SavedPlaybackState
import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.TrackFileMutationResult
import cn.prilezo.ycmusics.data.WebDavClient
import cn.prilezo.ycmusics.data.WebDavConfig
import cn.prilezo.ycmusics.data.addRecentTrack
import cn.prilezo.ycmusics.data.buildTrackSearchHaystack
import cn.prilezo.ycmusics.data.buildWebDavUrl
import cn.prilezo.ycmusics.data.deleteCustomPlaylist
import cn.prilezo.ycmusics.data.displaySongTitle
import cn.prilezo.ycmusics.data.hasLrcTimestamps
import cn.prilezo.ycmusics.data.normalizeBaseUrl
import cn.prilezo.ycmusics.data.normalizeWebDavPath
import cn.prilezo.ycmusics.data.parseLrc
import cn.prilezo.ycmusics.data.renameCustomPlaylist
import cn.prilezo.ycmusics.data.setFavorite
import cn.prilezo.ycmusics.data.trackHaystackMatches
import cn.prilezo.ycmusics.data.webDavAuthHeader
import cn.prilezo.ycmusics.media.CoverArtStore
import cn.prilezo.ycmusics.media.EmbeddedArt
import cn.prilezo.ycmusics.media.OnlineCoverClient
import cn.prilezo.ycmusics.media.ScoredOnlineCover
import cn.prilezo.ycmusics.media.bestOnlineCover
import cn.prilezo.ycmusics.media.coverSearchTerm
import cn.prilezo.ycmusics.media.coverSidecarCandidates
import cn.prilezo.ycmusics.media.coverSidecarWritePath
import cn.prilezo.ycmusics.playback.PlaybackCache
import cn.prilezo.ycmusics.playback.PlaybackConnection
import cn.prilezo.ycmusics.playback.PlaybackConnectionConfig
import cn.prilezo.ycmusics.playback.prefetchPlaybackTracks
import cn.prilezo.ycmusics.vlcplayer.VlcAudioPlayer
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update

/**
 * Holds the Application through AndroidViewModel. In init it registers a broadcast receiver and a
 * PlaybackActionBus handler, and onCleared removes both.
 */
@UnstableApi
@SuppressLint("StaticFieldLeak", "UnspecifiedRegisterReceiverFlag")
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Supplies the persisted settings flows collected in init, and the WebDAV-backed operations
     * for playlists, favorites, lyrics and playback state.
     */
    internal val repository = MusicRepository(application)
    // Main UI state
    internal val _uiState = MutableStateFlow(AppUiState())
    /**
     * Read-only view for the UI. Every write goes through _uiState.update, which applies its
     * lambda atomically, so updates made from Default and IO coroutines do not overwrite one
     * another.
     */
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    // Media3 session controller
    private var controller: MediaController? = null
    /**
     * The running lyric load, refresh, pull, confirm or manual-match job. Each of those actions
     * cancels it before starting its own, so only one lyric request is active at a time.
     */
    private var lyricJob: Job? = null
    /**
     * Lyric-content search started as a child of the track filter job in applySearchNow; cancelled
     * whenever a new search or an empty query arrives.
     */
    private var lyricSearchJob: Job? = null
    /**
     * The once-a-second controller polling loop started after the controller connects; cancelled
     * in onCleared.
     */
    private var progressJob: Job? = null
    /**
     * Pending delayed write of SavedPlaybackState; each new save request cancels it, so the latest
     * snapshot is the one written.
     */
    private var saveStateJob: Job? = null
    /**
     * Debounce job for setSearchQuery; replaced on every keystroke.
     */
    private var searchJob: Job? = null
    /**
     * Background filtering started by applySearchNow on Dispatchers.Default; a newer filter
     * cancels the older one.
     */
    private var trackFilterJob: Job? = null
    /**
     * Delayed prefetch of upcoming tracks. Every schedule call replaces it, and every seek cancels
     * it first.
     */
    private var prefetchJob: Job? = null
    /**
     * Background computation of which tracks are already cached; replaced by each
     * refreshCachedTrackMarks call.
     */
    private var cachedTracksJob: Job? = null
    /**
     * Incremented before every lyric job launch, and the new value is handed to that job as its
     * request id.
     */
    internal var lyricRequestId = 0L
    /**
     * Incremented before every lyric-content search, and the new value is passed to
     * applySearchNowResult with the query.
     */
    internal var lyricSearchRequestId = 0L
    /**
     * Created lazily by vlcPlayer() on the first VLC playback and released in onCleared. While it
     * is null, every VLC control call falls back to "not playing".
     */
    private var vlcPlayerOrNull: VlcAudioPlayer? = null
    /**
     * True only after a focus loss or a becoming-noisy broadcast paused VLC playback.
     * resumeVlcAfterAudioFocusGain resumes only in that case, and requesting or abandoning focus
     * clears it.
     */
    private var pausedByAudioFocusLoss = false
    /**
     * The AudioManager system service; the non-null assertion makes construction fail if the
     * service is missing.
     */
    private val audioManager = application.getSystemService(AudioManager::class.java)!!
    /**
     * Built once on API 26+ and reused, so abandonAudioFocusRequest receives the same request
     * object that was granted.
     */
    private var vlcAudioFocusRequest: AudioFocusRequest? = null
    /**
     * Routes focus changes for VLC playback to handleVlcAudioFocusChange. The same listener object
     * is used both for requesting focus and, on older APIs, for abandoning it.
     */
    private val vlcAudioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { change ->
        handleVlcAudioFocusChange(change)
    }
    /**
     * Receives ACTION_AUDIO_BECOMING_NOISY, which the system sends when audio output is about to
     * move to the speaker, for example when headphones disconnect. It affects only VLC playback,
     * because pauseVlcForAudioInterruption returns unless VLC is the active engine and is playing.
     */
    private val becomingNoisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                pauseVlcForAudioInterruption()
            }
        }
    }
    // Active playback engine
    internal var playbackEngine = PlaybackEngine.Media3
    /**
     * Maps each track path to its precomputed search text. ensureSearchHaystacks rebuilds it
     * whenever the library list instance changes.
     */
    private var searchHaystacks: Map<String, String> = emptyMap()
    /**
     * Set by restorePlaybackIfNeeded once it has restored the saved track, so later library, state
     * or controller events do not restore a second time.
     */
    internal var restoredPlayback = false
    /**
     * When the last playback-state save was scheduled; unforced saves within 3000 ms of it are
     * dropped.
     */
    private var lastSavedAtMs = 0L
    /**
     * Lyric text last written into the Media3 item's metadata, so the same line is not pushed
     * twice. setPlayerWindow resets it to null so the new item gets the current line.
     */
    private var lastPushedLyricLine: String? = null
    // Set while a new window's media items are built, before the player has them.
    private var buildingPlayerWindow = false
    // Tracks looked up by path.
    internal var trackByPath: Map<String, Track> = emptyMap()

    /**
     * Latest state emitted by the repository's playbackState flow; restorePlaybackIfNeeded reads
     * the track path, screen, playlist, mode and position from it.
     */
    internal var savedPlaybackState = SavedPlaybackState()

    /**
     * Path last passed to addRecentTrack. A repeated call for the same track, such as a sync after
     * a manual play, skips the repository write.
     */
    private var lastRecentTrackPath = ""

    // Cached upcoming tracks for shuffle
    private var predictedShuffleTracks: List<Track> = emptyList()

    /**
     * Keeps per-track negative marks; maybeAutoSyncLyrics skips any track that has one.
     */
    internal val lyricSyncStore = LyricSyncStore(application)
    /**
     * Local per-path cover art cache with negative marks. loadCoverArt reads it first, and
     * applyCoverArt writes every found or saved image into it.
     */
    internal val coverArtStore = CoverArtStore(application)
    // Cover art related fields
    private val onlineCoverClient = OnlineCoverClient()
    /**
     * Shared by automatic cover loading, image import, online search and confirmed online save.
     * Each of them cancels the previous job, so only the latest cover action can finish.
     */
    private var coverArtJob: Job? = null
    /**
     * Parsed lyric lines keyed by track path. loadLyrics serves a hit without network access, and
     * forceRefresh removes the entry first.
     */
    internal val lyricCache = LinkedHashMap<String, List<LyricLine>>()
    /**
     * Raw lyric text for the same keys as lyricCache, kept so offset adjustments and comparisons
     * can work from the original file text.
     */
    internal val rawLyricCache = LinkedHashMap<String, String>()

    /**
     * The exact list instance searchHaystacks was built from; compared by identity, not content.
     */
    private var searchHaystackTracks: List<Track>? = null

    // media3 auto-retry state.
    // Path of track being retried
    private var media3RetryTrackPath: String? = null
    // Tracks Media3 retry count
    private var media3RetryCount = 0

    /**
     * Time of the last Media3 seek. handleMedia3PlaybackError uses it to tell a container error
     * caused by seeking from other failures.
     */
    private var lastMedia3SeekAtMs = 0L

    /**
     * Background lyric auto-sync on IO; a new request for any track cancels the previous one.
     */
    private var lyricAutoSyncJob: Job? = null
    /**
     * Cancelled by every lyric dialog action and by refresh, so a pending confirmation never
     * outlives the dialog state it started from.
     */
    private var lyricConfirmJob: Job? = null
    /**
     * Set by seekToLyric and cleared by seekTo. updateCurrentLyric also clears it once the lock
     * expires or playback reaches the target line.
     */
    private var lyricSeekTargetIndex: Int? = null      // The lyric seek target
    /**
     * Compared with System.currentTimeMillis() in updateCurrentLyric; zero means no lock.
     */
    private var lyricSeekLockUntilMs = 0L              // Deadline to lock the local lyric index during a seek

    /**
     * Order matters: the receiver and bus are registered first, then the settings flows start,
     * then the controller connects asynchronously. A saved state that arrives before the
     * controller makes restorePlaybackIfNeeded return early, and connectController calls it again
     * once connected.
     */
    init {
        // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver. Since the receiver
        // is registered on the Application, onCleared must unregister it.
        ContextCompat.registerReceiver(
            application,
            becomingNoisyReceiver,
            IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        // Handles the three play/pause, previous and next actions from outside the UI and ignores
        // any other string. onCleared registers null to detach it.
        PlaybackActionBus.register(object : PlaybackActionBus.Handler {
            override fun onPlaybackAction(action: String) {
                when (action) {
                    PlaybackActionBus.ACTION_PLAY_PAUSE -> playPause()
                    PlaybackActionBus.ACTION_PREVIOUS -> previous()
                    PlaybackActionBus.ACTION_NEXT -> next()
                }
            }
        })

        // collectLatest cancels an unfinished applyWebDavConfig when a newer config arrives, so
        // only the latest config finishes applying.
        viewModelScope.launch {
            repository.webDavConfig.collectLatest { config ->
                applyWebDavConfig(config)
            }
        }
        viewModelScope.launch {
            repository.playMode.collectLatest { mode ->
                applyPlayMode(mode)
            }
        }
        // Each saved-state emission is applied first and then a restore is attempted. Because
        // restoredPlayback is set on success, later emissions only refresh savedPlaybackState.
        viewModelScope.launch {
            repository.playbackState.collectLatest { state ->
                applySavedPlaybackState(state)
                restorePlaybackIfNeeded()
            }
        }
        viewModelScope.launch {
            // Applies the stored cache size limit whenever it is saved or first read.
            repository.playbackCacheMaxBytes.collectLatest { bytes ->
                applyPlaybackCacheLimit(bytes)
            }
        }
        viewModelScope.launch {
            // Applies the stored loudness setting on first read and on every change.
            repository.loudnessNormalization.collectLatest { enabled ->
                applyLoudnessNormalization(enabled)
            }
        }
        // Tracks are compared by path only, so a copy of the same track with other fields changed
        // does not reload its cover art. collectLatest cancels an unfinished handler as
        // soon as a different track arrives.
        viewModelScope.launch {
            CurrentTrackFlow(_uiState)
                .distinctUntilChanged { track1, track2 -> track1?.path == track2?.path }
                .collectLatest { track -> if (track != null) loadCoverArtFor(track) else loadCoverArt(null) }
        }
        // Controller connection is asynchronous, so controller stays null for a while. Calls that
        // need it, such as playTrack or playPause, do nothing until it is set.
        connectController()
    }

    /**
     * Edits only the in-memory form; nothing is persisted until saveConfig.
     */
    fun updateConfig(config: WebDavConfig) {
        _uiState.update { it.copy(config = config) }
    }

    fun saveConfig() {
        viewModelScope.launch {
            // The base URL is normalized before saving, so the stored config and the state both
            // hold the normalized form.
            val config = _uiState.value.config.copy(baseUrl = normalizeBaseUrl(_uiState.value.config.baseUrl))
            // runBusy shows the busy message, then replaces the status with whatever the block
            // returns. A thrown error turns into errorMessage instead.
            runBusy("保存配置中...") {
                saveConfig(config)
                _uiState.update { it.copy(config = config, statusMessage = "配置已保存，正在刷新...") }
                // loadLibraryCoroutine returns its own status text, which becomes the status
                // message here.
                _uiState.update { it.copy(statusMessage = loadLibraryCoroutine(config)) }
                // The block's last value is the status read after the library refresh, so any
                // status that refresh sets replaces the "saved" message.
                _uiState.value.statusMessage
            }
        }
    }

    fun testConnection()
    {
        viewModelScope.launch {
            // Tests a normalized copy of the form's config without saving it, so a failed test
            // leaves stored settings untouched.
            val cfg = _uiState.value.config.copy(baseUrl = normalizeBaseUrl(_uiState.value.config.baseUrl))
            runBusy("测试连接中...") { testConnectionStatus(cfg) }
        }
    }

    fun checkForUpdates()
    {
        viewModelScope.launch {
            runBusy("检查更新中...") {
                // The returned text becomes the status message through runBusy.
                checkForUpdatesMessage()
            }
        }

    }

    fun dismissUpdateDialog()
    {
        // openUpdateDownload returns without doing anything once updateInfo is null.
        _uiState.update { it.copy(updateInfo = null) }
    }

    fun openUpdateDownload()
    {
        // Nothing happens when no update is pending.
        val update = _uiState.value.updateInfo ?: return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(update.apkUrl)).apply {
            // NEW_TASK is needed because the activity is started from the Application context, not
            // from an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        getApplication<Application>().startActivity(intent)
    }

    fun shareDiagnosticLog()
    {
        // shareCurrent returning null means nothing is shared and no chooser appears.
        val intent = DiagLogger.shareCurrent(getApplication<Application>()) ?: return
        getApplication<Application>().startActivity(Intent.createChooser(intent, "分享诊断日志").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun clearDiagnosticLogs()
    {
        // Clears the stored logs on the calling thread and then reports it in the status message.
        DiagLogger.clear(getApplication<Application>())
        _uiState.update { it.copy(statusMessage = "诊断日志已清理") }
    }

    fun setPlaybackCacheMaxBytes(value: Long)
    {
        viewModelScope.launch {
            // Persists the limit, then applies it to PlaybackCache right away. The repository flow
            // collected in init also delivers the saved value to applyPlaybackCacheLimit.
            repository.savePlaybackCacheMaxBytes(value)
            PlaybackCache.setMaxBytes(value)
            _uiState.update { it.copy(playbackCacheMaxBytes = value, statusMessage = "缓存大小已保存，重启播放服务后完全生效") }
        }
    }

    fun setLoudnessNormalization(enabled: Boolean)
    {
        viewModelScope.launch {
            // Only persisted and mirrored into state here; the actual change is applied by
            // applyLoudnessNormalization when the repository flow emits the new value.
            repository.saveLoudnessNormalization(enabled)
            _uiState.update {
                it.copy(
                    loudnessNormalization = enabled,
                    statusMessage = if (enabled) "已开启音量均衡" else "已关闭音量均衡"
                )
            }
        }
    }

    fun loadLibrary()
    {
        viewModelScope.launch {
            // Uses the form's config as it stands, without the base URL normalization that
            // saveConfig applies.
            val cfg = _uiState.value.config
            runBusy("加载曲库中...") { loadLibraryCoroutine(cfg) }
        }
    }

    internal fun loadCachedLibrary()
    {
        viewModelScope.launch {
            // Reads the locally cached library; a failure only sets errorMessage and leaves the
            // current state as it is.
            runCatching { repository.loadCachedLibrary() }
                .onSuccess { result ->
                    _uiState.update { state ->
                        trackByPath = result.tracks.associateBy { it.path }
                        // Without saved playlists, "all songs" lists every track path
                        val allPaths = result.playlists.all.ifEmpty { result.tracks.map { it.path } }
                        // The selected playlist is always reset to the all-songs summary after a
                        // cached load.
                        state.copy(
                            tracks = result.tracks,
                            playlists = result.playlists,
                            selectedPlaylist = PlaylistSummary("所有歌曲", allPaths),
                            librarySource = result.source
                        )
                    }
                    // The order matters: filtered tracks first, then cache marks, then restore,
                    // which needs trackByPath filled to find the saved track.
                    applySearchNow()
                    refreshCachedTrackMarks()
                    restorePlaybackIfNeeded()
                }
                .onFailure { e ->
                    _uiState.update { it.copy(errorMessage = e.message ?: "本地曲库缓存加载失败") }
                }
        }
    }

    fun refreshByScan() {
        viewModelScope.launch {
            runBusy("扫描 WebDAV 曲库中...") {
                // runRefreshByScan returns the final status text shown through runBusy.
                runRefreshByScan()
            }
        }
    }

    fun syncLyrics() {
        viewModelScope.launch {
            runBusy("同步歌词中...") {
                // The text returned by syncLyricsStatus becomes the final status message.
                syncLyricsStatus()
            }
        }
    }

    fun setScreen(screen: AppScreen) {
        // Switching screens clears the search. Only the AllSongs screen drops the selected
        // playlist, and the track list view is always closed.
        _uiState.update {
            it.copy(
                screen = screen,
                searchQuery = "",
                selectedPlaylist = if (screen == AppScreen.AllSongs) null else it.selectedPlaylist,
                showPlaylistTracks = false,
            )
        }
        applySearchNow()
        // Forced, so the new screen is saved even if another save happened within the last 3000
        // ms.
        savePlaybackStateSoon(force = true)
    }

    fun setSearchQuery(query: String) {
        _uiState.update { it.copy(searchQuery = query) }
        // Cancelling the pending job restarts the 250 ms wait. With keystrokes 100 ms apart, only
        // the last query is filtered, 250 ms after the last key.
        searchJob?.cancel()
        // Debounce: apply the search only after typing pauses
        searchJob = viewModelScope.launch {
            delay(250)
            applySearchNow()
        }
    }

    fun selectPlaylist(playlist: PlaylistSummary) {
        // Opens the playlist's track view; applySearchNow then filters that playlist's tracks with
        // any current query.
        _uiState.update {
            it.copy(
                selectedPlaylist = playlist,
                showPlaylistTracks = true,
            )
        }
        applySearchNow()
        savePlaybackStateSoon(force = true)
    }

    fun showPlaylistList() {
        _uiState.update {
            // Closing the track view clears the query, so the playlist overview is shown
            // unfiltered.
            it.copy(searchQuery = "", showPlaylistTracks = false)
        }
        applySearchNow()
        savePlaybackStateSoon(force = true)
    }

    fun setPlayerExpanded(expanded: Boolean) {
        // Forced save, so the expanded state survives a restart.
        _uiState.update { it.copy(playerExpanded = expanded) }
        savePlaybackStateSoon(force = true)
    }

    fun clearStatusMessage() {
        // Returns the same state when there is no message, so StateFlow emits nothing.
        _uiState.update { if (it.statusMessage != null) it.copy(statusMessage = null) else it }
    }

    fun dismissMiniPlayer() {
        // Only hides the mini player. playTrack clears the flag again when a new track starts.
        _uiState.update { it.copy(miniPlayerDismissed = true) }
    }

    fun toggleFavorite(track: Track) {
        viewModelScope.launch {
            // Favorite status is read from the current playlists by track path when the coroutine
            // starts, and the call flips it.
            val currentlyFavorite = track.path in _uiState.value.favoriteNames()
            val favorite = !currentlyFavorite
            // The repository returns the updated playlists and whether the WebDAV write succeeded.
            // A false result adds a pending-sync note to the status message.
            val (updatedPlaylists, synced) = repository.setFavorite(
                config = _uiState.value.config,
                track = track,
                favorite = favorite,
                currentPlaylists = _uiState.value.playlists,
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
            // Re-filters because the favorites playlist may be the one on screen.
            applySearchNow()
        }
    }

    fun showAddToPlaylist(track: Track) {
        _uiState.update {
            // Clears any name typed for a new playlist left from a previous dialog.
            it.copy(addToPlaylistTrack = track, newPlaylistName = "")
        }
    }

    fun hideAddToPlaylist() {
        _uiState.update { it.copy(addToPlaylistTrack = null, newPlaylistName = "") }
    }

    fun showRenameTrackFile(track: Track) {
        _uiState.update {
            // Pre-fills the name field with the track's current name.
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
        // Track and new name are read before launching, so edits to the field after tapping
        // confirm do not affect this rename.
        val track = _uiState.value.renameTrackFile ?: return
        val newBaseName = _uiState.value.renameTrackFileName
        viewModelScope.launch {
            runBusy("正在重命名文件...") {
                // The returned text becomes the final status message through runBusy.
                renameTrackFileMessage(track, newBaseName)
            }
        }
    }

    fun showDeleteTrackFile(track: Track) {
        _uiState.update { it.copy(deleteTrackFile = track) }
    }

    fun hideDeleteTrackFile() {
        _uiState.update { it.copy(deleteTrackFile = null) }
    }

    fun deleteTrackFile() {
        // As with renameTrackFile, the track is read before launching; with none pending, nothing
        // happens.
        val track = _uiState.value.deleteTrackFile ?: return
        viewModelScope.launch {
            runBusy("正在删除文件...") {
                performDeleteTrackFile(this@MainViewModel, track)
            }
        }
    }

    fun updateNewPlaylistName(name: String) {
        _uiState.update { it.copy(newPlaylistName = name) }
    }

    fun addTrackToPlaylist(playlistName: String) {
        // Nothing happens unless the add-to-playlist dialog holds a track.
        val track = _uiState.value.addToPlaylistTrack ?: return
        viewModelScope.launch {
            runAddTrackToPlaylist(playlistName, track)
        }
    }

    fun showRenamePlaylist(name: String) {
        // The field starts with the playlist's current name.
        _uiState.update { it.copy(renamePlaylistName = name, newPlaylistName = name) }
    }

    fun hideRenamePlaylist() {
        _uiState.update { it.copy(renamePlaylistName = null, newPlaylistName = "") }
    }

    fun renamePlaylist() {
        // Nothing happens unless a rename is pending. The new name is trimmed, so "  Road  "
        // becomes "Road".
        val oldName = _uiState.value.renamePlaylistName ?: return
        val newName = _uiState.value.newPlaylistName.trim()
        viewModelScope.launch {
            val current = _uiState.value.playlists
            val (playlists, synced) = repository.renameCustomPlaylist(
                oldName = oldName,
                newName = newName,
                currentPlaylists = current,
                config = _uiState.value.config,
            )
            _uiState.update {
                it.copy(
                    playlists = playlists,
                    renamePlaylistName = null,
                    newPlaylistName = "",
                    // A refused rename (blank, protected or unknown name) returns the lists unchanged.
                    statusMessage = when {
                        // Compares the custom playlists before and after to tell a refused rename
                        // from a successful one, since the repository reports a refusal only by
                        // returning them unchanged.
                        playlists.custom == current.custom -> "歌单不能重命名：$oldName"
                        synced -> "已重命名歌单：$newName"
                        else -> "已重命名歌单：$newName，WebDAV 待同步"
                    },
                )
            }
            applySearchNow()
        }
    }

    fun showDeletePlaylist(name: String) {
        _uiState.update { it.copy(deletePlaylistName = name) }
    }

    fun hideDeletePlaylist() {
        _uiState.update { it.copy(deletePlaylistName = null) }
    }

    fun deletePlaylist() {
        // Nothing happens unless a delete confirmation is pending.
        val name = _uiState.value.deletePlaylistName ?: return
        viewModelScope.launch {
            val current = _uiState.value.playlists
            val (playlists, synced) = repository.deleteCustomPlaylist(
                name = name,
                currentPlaylists = current,
                config = _uiState.value.config,
            )
            _uiState.update {
                it.copy(
                    playlists = playlists,
                    deletePlaylistName = null,
                    statusMessage = when {
                        // As with renaming, unchanged custom playlists mean the repository refused
                        // the delete.
                        playlists.custom == current.custom -> "歌单不能删除：$name"
                        synced -> "已删除歌单：$name"
                        else -> "已删除歌单：$name，WebDAV 待同步"
                    },
                )
            }
            applySearchNow()
        }
    }

    /**
     * Applies a finished rename or delete to every piece of state that refers to the old path:
     * library, playlists, queue, current track and dialogs. Playback then reacts: a deleted
     * current track stops both engines, and a renamed current track restarts at the same position
     * with its previous play state.
     */
    internal suspend fun applyTrackFileMutation(
        oldPath: String,
        result: TrackFileMutationResult,
    ) {
        val normalizedPath = normalizeWebDavPath(oldPath)
        val updatedTrack = result.updatedTrack
        // Both paths go through normalizeWebDavPath, so differently written forms of the same path
        // still count as the current track.
        val isCurrent = _uiState.value.currentTrack?.path?.let { normalizeWebDavPath(it) } == normalizedPath
        // Position and play state are captured before the update, because the update sets
        // isPlaying to false when the current track was deleted.
        val resumePositionMs = _uiState.value.positionMs
        val shouldResume = _uiState.value.isPlaying
        // Swap in the changed track; a deleted track (null) drops out of the queue.
        val updatedQueue = _uiState.value.queue.mapNotNull { track ->
            if (normalizeWebDavPath(track.path) == normalizedPath) updatedTrack else track
        }
        // Playlist names are captured so the selections can be rebuilt from the new playlists; a
        // playlist that no longer exists becomes null.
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
                renameTrackFile = null,
                renameTrackFileName = "",
                deleteTrackFile = null,
            )
        }
        // Rebuilt so syncPlayer can resolve the renamed path when Media3 reports it as the
        // mediaId.
        trackByPath = result.tracks.associateBy { it.path }
        applySearchNow()
        refreshCachedTrackMarks()
        // Deleting the playing track stops Media3 and VLC, releases audio focus and removes the
        // VLC notification; the stop runs on IO.
        if (isCurrent && updatedTrack == null) {
            controller?.stop()
            withContext(Dispatchers.IO) { vlcPlayerOrNull?.stop() }
            abandonVlcAudioFocus()
            VlcPlaybackNotification.cancel(getApplication())
        } else if (isCurrent && updatedTrack != null) {
            controller?.let {
                // An empty queue falls back to the whole library, so the renamed track can still
                // be played.
                val list = _uiState.value.queue.ifEmpty { result.tracks }
                playWithCurrentEngine(it, _uiState.value.config, list, updatedTrack, resumePositionMs, shouldResume)
            }
            loadLyrics(updatedTrack)
        }
        // Forced save so a renamed path or a cleared track reaches storage right away.
        savePlaybackStateSoon(true)
    }

    /**
     * The default queue is the filtered list at call time, so the queue matches what the user
     * sees, search included.
     */
    fun playTrack(track: Track, queue: List<Track> = _uiState.value.filteredTracks, startPositionMs: Long = 0L) {
        viewModelScope.launch {
            DiagLogger.log(getApplication(), "Playback", "playTrack name=${track.name} path=${track.path} start=$startPositionMs queue=${queue.size}")
            // Starting a track resets the Media3 retry budget for it.
            resetMedia3Retry(track.path)
            val config = _uiState.value.config
            val returnScreen = _uiState.value.screen
            val sourcePlaylist = _uiState.value.selectedPlaylist
            // Playback credentials are pushed before the player starts, so the first request can
            // authenticate.
            updatePlaybackConnection(config)
            // Nothing happens without a controller, even for VLC tracks, because
            // playWithCurrentEngine needs it to stop Media3.
            val activeController = controller ?: return@launch
            // An empty queue falls back to the whole library.
            val effectiveQueue = queue.ifEmpty { _uiState.value.tracks }
            // Remember the screen and playlist playback was started from.
            _uiState.update {
                it.copy(
                    playbackSourceScreen = returnScreen,
                    playbackSourcePlaylist = sourcePlaylist,
                    queue = effectiveQueue,
                    currentTrack = track,
                    isPlaying = true,
                    isBuffering = true,
                    positionMs = max(startPositionMs, 0L),
                    miniPlayerDismissed = false,
                )
            }
            addRecentTrack(track)
            loadLyrics(track)
            // Lyrics are requested before the engine starts, so loading overlaps with buffering.
            // The start position is clamped at zero, so a negative start plays from the beginning.
            playWithCurrentEngine(activeController, config, effectiveQueue, track, max(startPositionMs, 0L), true)
            savePlaybackStateSoon(true)
            // Schedules prefetch of the predicted next tracks after the normal delay.
            schedulePlaybackPrefetch()
        }
    }

    private fun addRecentTrack(track: Track) {
        // Skips a repeated call for the same path, such as a sync right after playTrack already
        // recorded it.
        if (lastRecentTrackPath == track.path) return
        lastRecentTrackPath = track.path
        viewModelScope.launch {
            // Only the first value of the repository's result is kept; the updated playlists
            // replace the current ones.
            val (playlists) = repository.addRecentTrack(config = _uiState.value.config, track = track, currentPlaylists = _uiState.value.playlists)
            _uiState.update { it.copy(playlists = playlists) }
        }
    }

    fun playPause(showSourcePlaylist: Boolean = false) {
        // Can first return the UI to the playlist playback came from.
        if (showSourcePlaylist) showPlaybackSourcePlaylist()
        // Nothing happens without a controller, even in VLC mode.
        val activeController = controller ?: return
        if (playbackEngine == PlaybackEngine.Vlc) {
            // VLC controls run on IO. wasPlaying comes from UI state, because the player is only
            // asked to toggle.
            viewModelScope.launch(Dispatchers.IO) {
                val wasPlaying = _uiState.value.isPlaying
                // Focus is requested only when starting playback; if it is refused, playback does
                // not start and an error is shown.
                if (!wasPlaying && !requestVlcAudioFocus()) {
                    _uiState.update { it.copy(errorMessage = "无法获取音频焦点，暂不能播放") }
                    return@launch
                }
                val playing = vlcPlayerOrNull?.playPause() ?: false
                updateVlcPlayingStateImmediately(playing)
                syncVlcPlayer()
                // Pausing releases focus so other apps can play.
                if (wasPlaying) abandonVlcAudioFocus()
            }
            return
        }
        // Media3 is toggled by the controller's own isPlaying, not by the UI state.
        if (activeController.isPlaying) {
            activeController.pause()
        } else {
            activeController.play()
        }
    }

    fun next(showSourcePlaylist: Boolean = false) {
        if (showSourcePlaylist) showPlaybackSourcePlaylist()
        val current = _uiState.value
        // In RepeatOne, next restarts the current track and resumes it instead of moving on.
        if (current.playMode == PlayMode.RepeatOne) {
            seekTo(0)
            if (playbackEngine == PlaybackEngine.Vlc) {
                viewModelScope.launch(Dispatchers.IO) {
                    if (!requestVlcAudioFocus()) {
                        _uiState.update { it.copy(statusMessage = "无法获取音频焦点，暂不能播放") }
                        return@launch
                    }
                    val playing = vlcPlayerOrNull?.resume() ?: false
                    updateVlcPlayingStateImmediately(playing)
                    syncVlcPlayer()
                }
            } else {
                controller?.play()
            }
            return
        }
        // Shuffle picks a random or predicted track. Other modes step forward by one, wrapping
        // only in RepeatAll. In Sequence on the last track the index stays the same, so nothing
        // happens.
        if (current.playMode == PlayMode.Shuffle) {
            playRandomFromCurrentQueue()
        } else {
            playRelativeFromCurrentQueue(1, current.playMode == PlayMode.RepeatAll)
        }
    }

    fun previous(showSourcePlaylist: Boolean = false) {
        if (showSourcePlaylist) showPlaybackSourcePlaylist()
        val current = _uiState.value
        // RepeatOne restarts the current track, the same way next does.
        if (current.playMode == PlayMode.RepeatOne) {
            seekTo(0)
            if (playbackEngine == PlaybackEngine.Vlc) {
                viewModelScope.launch(Dispatchers.IO) {
                    if (!requestVlcAudioFocus()) {
                        _uiState.update { it.copy(statusMessage = "无法获取音频焦点，暂不能播放") }
                        return@launch
                    }
                    val playing = vlcPlayerOrNull?.resume() ?: false
                    updateVlcPlayingStateImmediately(playing)
                    syncVlcPlayer()
                }
            } else {
                controller?.play()
            }
            return
        }
        // No shuffle branch here: Shuffle and Sequence both step back one place without wrapping,
        // and only RepeatAll wraps to the end.
        playRelativeFromCurrentQueue(-1, current.playMode == PlayMode.RepeatAll)
    }

    fun seekTo(positionMs: Long) {
        // A plain seek drops any lyric-line lock left by seekToLyric.
        lyricSeekTargetIndex = null
        lyricSeekLockUntilMs = 0L
        seekToInternal(positionMs, forcedLyricIndex = null)
    }

    fun seekToLyric(index: Int) {
        // An index outside the lyric list does nothing.
        val line = _uiState.value.lyrics.getOrNull(index) ?: return
        lyricSeekTargetIndex = index
        // Keep the tapped lyric line selected while the player catches up with the seek.
        lyricSeekLockUntilMs = System.currentTimeMillis() + LYRIC_SEEK_LOCK_MS
        // Seeks to the line's timestamp and forces that line to be highlighted right away.
        seekToInternal(line.timeMs, forcedLyricIndex = index)
    }

    private fun seekToInternal(positionMs: Long, forcedLyricIndex: Int?) {
        // Prefetch is cancelled first, so no download competes with the seek; it is rescheduled at
        // the end with the after-seek delay.
        cancelPlaybackPrefetch()
        // The target is clamped to the valid range of the current duration by coerceSeekPosition.
        val target = coerceSeekPosition(positionMs)
        val current = _uiState.value
        DiagLogger.log(
            getApplication(),
            "Seek",
            "request target=$target forcedLyric=$forcedLyricIndex engine=$playbackEngine track=${current.currentTrack?.path} position=${current.positionMs} duration=${current.durationMs}"
        )
        if (playbackEngine == PlaybackEngine.Vlc) {
            // For VLC the UI moves to the target at once, then the seek runs on IO and a fresh
            // snapshot replaces the optimistic position.
            updateSeekPositionImmediately(target, forcedLyricIndex)
            viewModelScope.launch(Dispatchers.IO) {
                vlcPlayerOrNull?.seekTo(target)
                DiagLogger.log(getApplication(), "Seek", "vlcSeekDone target=$target snapshot=${vlcPlayerOrNull?.positionMs}")
                syncVlcPlayer()
            }
        } else {
            val currentController = controller
            if (currentController != null) {
                // A controller that cannot seek within the current item either hands off to VLC
                // for tracks that allow it, or shows a status message and keeps its position.
                val canSeek = currentController.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                DiagLogger.log(
                    getApplication(),
                    "Seek",
                    "media3Seek canSeek=$canSeek target=$target current=${currentController.currentPosition} duration=${currentController.duration} buffered=${currentController.bufferedPosition} state=${currentController.playbackState}"
                )
                if (!canSeek) {
                    val track = current.currentTrack
                    if (track != null && track.canFallbackToVlcForSeek()) {
                        DiagLogger.log(getApplication(), "Seek", "media3SeekFallbackToVlc target=$target track=${track.path}")
                        updateSeekPositionImmediately(target, forcedLyricIndex)
                        viewModelScope.launch {
                            // Hands off to the seekToInternal overload that takes the state,
                            // player, track and target, after the UI already shows the target
                            // position.
                            seekToInternal(
                                state = current,
                                player = currentController,
                                track = track,
                                targetPositionMs = target
                            )
                        }
                        // Both early returns skip the prefetch rescheduling at the end, so
                        // prefetch stays cancelled after them.
                        return
                    }
                    DiagLogger.log(getApplication(), "Seek", "media3SeekUnsupportedNoFallback target=$target track=${track?.path}")
                    _uiState.update { it.copy(statusMessage = "当前歌曲暂不支持拖动进度") }
                    return
                }
                updateSeekPositionImmediately(target, forcedLyricIndex)
                // Recorded just before seeking, so handleMedia3PlaybackError can tell that a
                // container error came soon after a seek.
                lastMedia3SeekAtMs = System.currentTimeMillis()
                currentController.seekTo(target)
            }
        }
        // With no controller in Media3 mode nothing seeks, but prefetch is still rescheduled.
        schedulePlaybackPrefetch(PREFETCH_DELAY_AFTER_USER_SEEK_MS)
    }

    private fun updateSeekPositionImmediately(target: Long, forcedLyricIndex: Int?) {
        _uiState.update {
            // A forced index is written directly. Otherwise updateCurrentLyric works out the line
            // from the new position, which also lets a pending seekToLyric lock apply.
            if (forcedLyricIndex != null) {
                it.copy(
                    positionMs = target,
                    currentLyricIndex = forcedLyricIndex
                )
            } else {
                it.copy(
                    positionMs = target
                )
            }
        }
        if (forcedLyricIndex == null) updateCurrentLyric(target)
        // Forced, so the seek position is saved even within the throttle window.
        savePlaybackStateSoon(force = true)
    }

    fun refreshCurrentLyrics() {
        // A refresh already in progress makes this return, so taps do not stack.
        if (_uiState.value.isRefreshingLyrics) return
        val track = _uiState.value.currentTrack ?: return
        // Captured before the refresh, so the refresh can compare the server file with what is
        // shown now.
        val currentRawLyrics = _uiState.value.rawLyrics
        // Any pending confirmation and lyric job are cancelled, and any open match dialog is
        // closed, before the refresh starts.
        lyricConfirmJob?.cancel()
        lyricJob?.cancel()
        _uiState.update {
            it.copy(
                lyricStatus = "正在检查服务器 LRC...",
                isRefreshingLyrics = true,
                lyricMatchDialog = null
            )
        }
        // Pre-increment: the new id is stored and passed to the job in one step.
        val requestId = ++lyricRequestId
        lyricJob = viewModelScope.launch {
            refreshCurrentLyrics(track, currentRawLyrics, requestId)
        }
        // A refresh cut off by a track switch or another lyric job ends too.
        lyricJob?.invokeOnCompletion { _uiState.update { it.copy(isRefreshingLyrics = false) } }
    }

    /**
     * Ignores line-ending style and surrounding whitespace, so "a\r\nb\n" and "a\nb" count as the
     * same lyrics.
     */
    internal fun sameLyrics(left: String, right: String): Boolean =
        left.normalizeLyricsForCompare() == right.normalizeLyricsForCompare()

    private fun String.normalizeLyricsForCompare(): String =
        replace("\r\n", "\n")
            .replace('\r', '\n')
            .trim()

    /**
     * Replaces the lyrics straight from the server file without a dialog.
     */
    fun pullRemoteLyrics() {
        // Without a current track nothing happens. Unlike refreshCurrentLyrics, this does not set
        // isRefreshingLyrics.
        val track = _uiState.value.currentTrack ?: return
        lyricJob?.cancel()
        val requestId = ++lyricRequestId
        lyricJob = viewModelScope.launch {
            pullRemoteLyrics(track, requestId)
        }
    }

    fun editLyricMatchInfo() {
        // Editing stops any pending confirmation. With isEditing set, startConfirmedLyricMatch
        // takes the manual search path.
        lyricConfirmJob?.cancel()
        _uiState.update { state ->
            val dialog = state.lyricMatchDialog
            if (dialog != null) {
                // Without an open dialog the state is
                // left unchanged.
                state.copy(lyricMatchDialog = dialog.copy(isEditing = true))
            } else {
                state
            }
        }
    }

    fun updateLyricMatchArtist(value: String) {
        // Changes only the dialog's artist field; without a dialog the state is unchanged.
        _uiState.update { state ->
            val dialog = state.lyricMatchDialog
            if (dialog != null) {
                state.copy(lyricMatchDialog = dialog.copy(artistName = value))
            } else {
                state
            }
        }
    }

    fun updateLyricMatchTrack(value: String) {
        _uiState.update { state ->
            val dialog = state.lyricMatchDialog ?: return@update state
            state.copy(lyricMatchDialog = dialog.copy(trackName = value))
        }
    }

    fun dismissLyricMatchDialog() {
        // Cancelling first keeps a running confirmation from writing lyrics after the dialog is
        // gone.
        lyricConfirmJob?.cancel()
        _uiState.update { state ->
            val dialog = state.lyricMatchDialog ?: return@update state
            // The dialog keeps the lyrics, raw text and offset from before it replaced them. When
            // they are unchanged, the dialog simply closes; otherwise all three are put back.
            if (dialog.previousRawLyrics == state.rawLyrics && dialog.previousLyrics == state.lyrics) {
                state.copy(lyricMatchDialog = null)
            } else {
                // Restore the lyrics that were shown before the match dialog replaced them.
                val lines = dialog.previousLyrics
                // Any negative index, such as for a position before the first line, is raised to
                // 0.
                val activeIndex = lines.indexOfLastBeforeOrAt(state.positionMs).coerceAtLeast(0)
                state.copy(
                    lyricMatchDialog = null,
                    lyrics = lines,
                    rawLyrics = dialog.previousRawLyrics,
                    lyricOffsetMs = dialog.previousLyricOffsetMs,
                    statusMessage = null,
                    currentLyricIndex = activeIndex,
                )
            }
        }
    }

    fun startConfirmedLyricMatch() {
        val dialog = _uiState.value.lyricMatchDialog ?: return
        lyricConfirmJob?.cancel()
        // Confirms the service's match directly only when the dialog holds lyrics and the user
        // neither entered edit mode nor changed the artist or title. Any other case runs a manual
        // search with the dialog's artist and title.
        if (dialog.rawLyrics.isNotBlank() && !dialog.isEditing && !dialog.hasEditedIdentity()) {
            confirmLyricServiceMatch(dialog)
        } else {
            startManualLyricMatch(dialog.trackPath, dialog.artistName, dialog.trackName, dialog)
        }
    }

    private fun confirmLyricServiceMatch(dialog: LyricMatchDialogState) {
        // Does nothing if the track changed since the dialog opened, so the lyrics cannot be saved
        // to the wrong track.
        val track = _uiState.value.currentTrack?.takeIf { it.path == dialog.trackPath } ?: return
        lyricJob?.cancel()
        lyricConfirmJob?.cancel()
        // The dialog closes and a saving status appears before the work starts, and any refresh
        // spinner is turned off.
        _uiState.update {
            it.copy(
                lyricMatchDialog = null,
                statusMessage = "正在保存确认后的歌词...",
                isRefreshingLyrics = false,
            )
        }
        val requestId = ++lyricRequestId
        lyricJob = viewModelScope.launch {
            confirmLyricServiceMatchBody(track, dialog, requestId)
        }
    }

    fun cyclePlayMode() {
        // Cycles Sequence, RepeatAll, Shuffle, RepeatOne and back to Sequence.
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
        // Can first return the UI to the playlist playback came from, as the player controls do.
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
        // Falls back to the currently selected playlist when playback has no recorded source.
        val playlist = state.playbackSourcePlaylist ?: state.selectedPlaylist
        _uiState.update {
            it.copy(
                screen = state.playbackSourceScreen,
                selectedPlaylist = playlist,
                searchQuery = "",
                showPlaylistTracks = playlist != null && state.playbackSourceScreen != AppScreen.AllSongs,
            )
        }
        applySearchNow()
    }

    private fun playRandomFromCurrentQueue() {
        val state = _uiState.value
        val currentPath = state.currentTrack?.path
        // The current track is left out of the candidates; the queue falls back to the filtered
        // list when empty.
        val queue = state.queue.ifEmpty { state.filteredTracks }.filter { it.path != currentPath }
        val predictedPaths = queue.map { it.path }.toSet()
        // A prediction that is still in the queue wins over a random pick, so the track prefetch
        // already warmed is the one played.
        val prediction = predictedShuffleTracks.firstOrNull { it.path in predictedPaths }
        // A queue that holds only the current track replays it; with no queue and no current track
        // nothing happens.
        val nextTrack = prediction ?: queue.randomOrNull() ?: state.currentTrack ?: return
        // The chosen track is removed from the predictions so the next prediction moves up.
        predictedShuffleTracks = predictedShuffleTracks.filterNot { it.path == nextTrack.path }
        viewModelScope.launch {
            resetMedia3Retry(nextTrack.path)
            val controller = controller ?: return@launch
            _uiState.update {
                it.copy(
                    currentTrack = nextTrack,
                    positionMs = 0,
                    isPlaying = true,
                )
            }
            addRecentTrack(nextTrack)
            loadLyrics(nextTrack)
            // The full queue, current track included, is passed as the window source, not the
            // filtered candidate list.
            playWithCurrentEngine(controller, state.config, state.queue.ifEmpty { state.filteredTracks }, nextTrack, 0L, autoPlay = true)
            savePlaybackStateSoon(force = true)
            schedulePlaybackPrefetch()
        }
    }

    /**
     * Moves step places through the queue. Example with five tracks and the current one at index
     * 4: step 1 with wrap gives floorMod(5, 5) = 0; without wrap it stays at 4, which equals the
     * current index, so nothing plays. Step -1 at index 0 with wrap gives 4.
     */
    private fun playRelativeFromCurrentQueue(step: Int, wrap: Boolean = false) {
        val state = _uiState.value
        val queue = state.queue.ifEmpty { state.filteredTracks }.ifEmpty { state.tracks }
        val currentPath = state.currentTrack?.path ?: return
        // If the current track is not in the queue, nothing happens.
        val currentIndex = queue.indexOfFirst { it.path == currentPath }.takeIf { it >= 0 } ?: return
        val nextIndex = if (wrap) {
            Math.floorMod(currentIndex + step, queue.size)
        } else {
            (currentIndex + step).coerceIn(0, queue.lastIndex)
        }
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
                )
            }
            addRecentTrack(nextTrack)
            loadLyrics(nextTrack)
            playWithCurrentEngine(controller, state.config, queue, nextTrack, 0L, autoPlay = true)
            savePlaybackStateSoon(force = true)
            schedulePlaybackPrefetch()
        }
    }

    /**
     * Loads a window of the queue into Media3, starting at the requested track, so the player's
     * own next and previous follow the play mode. The window is capped at MAX_PLAY_QUEUE_SIZE
     * items and always starts at item 0.
     */
    private suspend fun setPlayerWindow(
        player: MediaController,
        config: WebDavConfig,
        queue: List<Track>,
        track: Track,
        positionMs: Long
    ) {
        // A track missing from the queue gives index 0, so the window starts at the queue's first
        // item.
        val index = queue.indexOfFirst { it.path == track.path }.coerceAtLeast(0)
        // Example with ten tracks and the current one at index 7: Sequence and RepeatOne give [7,
        // 8, 9], while RepeatAll and Shuffle give [7, 8, 9, 0, ..., 6], each then cut to the cap.
        val playMode = _uiState.value.playMode
        // 为当前模式构造播放窗口
        val windowQueue = when (playMode) {
            // 顺序/单曲循环：从当前项起取窗口
            PlayMode.Sequence, PlayMode.RepeatOne -> queue
                .subList(index, queue.size)
                .take(MAX_PLAY_QUEUE_SIZE)
            // 列表循环和随机：环绕窗口，当前项之前的曲目接在末尾
            PlayMode.RepeatAll, PlayMode.Shuffle -> {
                (queue.subList(index, queue.size) + queue.take(index))
                    .take(MAX_PLAY_QUEUE_SIZE)
            }
        }
        // The flag is on only while the items are built on Default, the only suspension in this
        // method. Syncs that run then are skipped so they cannot report the old item as current.
        buildingPlayerWindow = true
        val mediaItems = withContext(Dispatchers.Default) {
            // The current cover bytes and the path they belong to are passed along with the
            // window, so they are available when the items are built.
            buildMediaItems(windowQueue, config, _uiState.value.coverArtTrackPath, _uiState.value.coverArtBytes)
        }
        buildingPlayerWindow = false
        // Replacing the items drops the old window. Index 0 is the requested track because the
        // window starts there.
        player.setMediaItems(mediaItems, 0, positionMs.coerceAtLeast(0L))
        // Reset so the next lyric push writes the current line into the fresh item.
        lastPushedLyricLine = null
        applyMedia3PlaybackMode(player, playMode)
        // Mode and repeat settings are applied before prepare; the caller then decides whether to
        // play or pause.
        player.prepare()
    }

    /**
     * Plays the track on VLC when forced or when the track requires VLC; otherwise on Media3.
     * Media3 is stopped and cleared before VLC starts, and VLC is stopped and its focus and
     * notification released before Media3 takes over, so both engines never play at once.
     */
    internal suspend fun playWithCurrentEngine(
        player: MediaController,
        config: WebDavConfig,
        queue: List<Track>,
        track: Track,
        positionMs: Long,
        autoPlay: Boolean,
        forceVlc: Boolean = false
    ) {
        if (forceVlc || track.requiresVlcPlayback()) {
            // 播放开始日志
            DiagLogger.log(
                getApplication<Application>(),
                "Playback",
                "engine=Vlc track=${track.path} start=${positionMs} autoPlay=$autoPlay forced=$forceVlc"
            )
            // Focus is requested even when autoPlay is false, as in restore. If it is refused,
            // nothing starts and an error is shown.
            if (!requestVlcAudioFocus()) {
                _uiState.update {
                    it.copy(
                        errorMessage = "无法获取音频焦点，暂不能播放",
                        isPlaying = false
                    )
                }
                return
            }
            // The engine flag switches before Media3 is stopped, so the listener callbacks
            // triggered by stop see VLC and skip syncPlayer.
            playbackEngine = PlaybackEngine.Vlc
            player.stop()
            player.clearMediaItems()
            // The URL and credentials come from a copy with the base URL normalized; the track
            // path is normalized when the URL is built.
            val normalizedConfig = config.copy(baseUrl = normalizeBaseUrl(config.baseUrl))
            _uiState.update {
                it.copy(
                    currentTrack = track,
                    isPlaying = autoPlay,
                    positionMs = positionMs.coerceAtLeast(0L)
                )
            }
            // play runs on IO. A failure releases focus, logs, and shows the error with playback
            // marked stopped.
            runCatching {
                withContext(Dispatchers.IO) {
                    vlcPlayer().play(
                        url = buildWebDavUrl(normalizedConfig.baseUrl, normalizeWebDavPath(track.path)),
                        authorization = webDavAuthHeader(normalizedConfig.username, normalizedConfig.password),
                        username = normalizedConfig.username,
                        password = normalizedConfig.password,
                        verifySsl = normalizedConfig.verifySsl,
                        startPositionMs = positionMs.coerceAtLeast(0L),
                        autoPlay = autoPlay
                    )
                }
            }.onFailure { error ->
                // 失败日志
                DiagLogger.log(getApplication<Application>(), "VLC", "startFailed track=${track.path} error=${error.localizedMessage ?: error.javaClass.simpleName}")
                abandonVlcAudioFocus()
                _uiState.update {
                    it.copy(
                        errorMessage = "VLC 播放启动失败：${error.localizedMessage ?: error.javaClass.simpleName}",
                        isPlaying = false
                    )
                }
                return
            }
            // Takes a snapshot right away to fill in duration and position and show the VLC
            // notification.
            syncVlcPlayer(track)
            return
        }
        // 使用 Media3 引擎
        // 播放开始日志
        DiagLogger.log(
            getApplication<Application>(),
            "Playback",
            "engine=Media3 track=${track.path} start=${positionMs} autoPlay=$autoPlay"
        )
        // The previous engine decides whether VLC needs to be stopped before Media3 takes over.
        val previousEngine = playbackEngine
        playbackEngine = PlaybackEngine.Media3
        if (previousEngine == PlaybackEngine.Vlc) {
            withContext(Dispatchers.IO) {
                vlcPlayerOrNull?.stop()
            }
            abandonVlcAudioFocus()
            VlcPlaybackNotification.cancel(getApplication<Application>())
        }
        setPlayerWindow(
            player = player,
            config = config,
            queue = queue,
            track = track,
            positionMs = positionMs
        )
        // autoPlay false leaves the prepared window paused at the position, as restore needs.
        if (autoPlay) {
            player.play()
        } else {
            player.pause()
        }
    }

    private fun vlcPlayer(): VlcAudioPlayer {
        // The end-of-track callback calls next(), so VLC honors the play mode, including
        // restarting in RepeatOne.
        return vlcPlayerOrNull ?: VlcAudioPlayer(getApplication<Application>()).apply {
            onEnded = {
                next()
            }
        }.also {
            vlcPlayerOrNull = it
        }
    }

    private fun requestVlcAudioFocus(): Boolean {
        // A fresh request clears any earlier focus-loss pause, so a later focus gain does not
        // resume unexpectedly.
        pausedByAudioFocusLoss = false
        // API 26+ uses an AudioFocusRequest for music built once and cached; older versions use
        // the deprecated stream-based call with the same listener.
        val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
        // Any result other than GRANTED counts as refused.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    private fun abandonVlcAudioFocus() {
        pausedByAudioFocusLoss = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ nothing is abandoned if no request was ever built.
            vlcAudioFocusRequest?.let(audioManager::abandonAudioFocusRequest)
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(vlcAudioFocusChangeListener)
        }
    }

    private fun handleVlcAudioFocusChange(focusChange: Int) {
        // Permanent, transient and can-duck losses all pause VLC. Only a later gain resumes it,
        // and only if this code paused it.
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
            -> pauseVlcForAudioInterruption()

            AudioManager.AUDIOFOCUS_GAIN -> resumeVlcAfterAudioFocusGain()
        }
    }

    private fun pauseVlcForAudioInterruption() {
        // Only VLC playback that is currently playing is paused, so a later gain resumes only what
        // this paused.
        if (playbackEngine != PlaybackEngine.Vlc || !_uiState.value.isPlaying) return
        // Set before the IO launch, so a gain that arrives while the pause runs still sees the
        // flag.
        pausedByAudioFocusLoss = true
        viewModelScope.launch(Dispatchers.IO) {
            val playing = vlcPlayerOrNull?.pause() ?: false
            updateVlcPlayingStateImmediately(playing)
            syncVlcPlayer()
        }
    }

    private fun resumeVlcAfterAudioFocusGain() {
        // The flag is cleared before resuming, so a second gain event does not resume twice.
        if (playbackEngine != PlaybackEngine.Vlc || !pausedByAudioFocusLoss) return
        pausedByAudioFocusLoss = false
        viewModelScope.launch(Dispatchers.IO) {
            val playing = vlcPlayerOrNull?.resume() ?: false
            updateVlcPlayingStateImmediately(playing)
            syncVlcPlayer()
        }
    }

    // Reads the VLC player state off the main thread and mirrors it into the UI state and notification.
    internal suspend fun syncVlcPlayer(
        track: Track? = _uiState.value.currentTrack,
    ) {
        // Returns when VLC is not the engine or no player was created. The default track is read
        // from state at call time.
        if (playbackEngine != PlaybackEngine.Vlc) return
        val player = vlcPlayerOrNull ?: return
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
        // The VLC notification shows the snapshot; with no track it is cancelled.
        if (track != null) {
            VlcPlaybackNotification.show(
                getApplication<Application>(),
                track,
                snapshot.isPlaying,
                snapshot.positionMs,
                snapshot.durationMs,
            )
        } else {
            VlcPlaybackNotification.cancel(getApplication<Application>())
        }
        updateCurrentLyric(snapshot.positionMs)
        // An unforced save, so the frequent VLC syncs write at most about once every 3000 ms.
        savePlaybackStateSoon()
    }

    /**
     * Reflects the result of a VLC control call at once, without waiting for the next snapshot.
     * The notification uses the position stored before the call.
     */
    private fun updateVlcPlayingStateImmediately(isPlaying: Boolean) {
        if (playbackEngine != PlaybackEngine.Vlc) return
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
    /**
     * Mirrors Media3 state into the UI and runs on every listener callback and poll. A change of
     * current item, for example Media3 moving to the next item in the window, is how lyrics and
     * the recent list follow automatic advances.
     */
    fun syncPlayer(
        player: Player,
    ) {
        if (playbackEngine == PlaybackEngine.Vlc) return
        // Until the new window is set, the player still reports the item it had before.
        if (buildingPlayerWindow) return
        // Before a duration is known Media3 reports C.TIME_UNSET, which becomes 0 here.
        val duration = player.duration.takeIf { it != C.TIME_UNSET }?.coerceAtLeast(0L) ?: 0L
        val position = player.currentPosition.coerceAtLeast(0L)
        // The media id is looked up in trackByPath. A blank id keeps the current track; an id not
        // in the library makes currentTrack null.
        val mediaId = player.currentMediaItem?.mediaId.orEmpty()
        val previousTrackPath = _uiState.value.currentTrack?.path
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
            // Recent-track recording and lyric loading run only when the path differs from the one
            // before this sync.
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
        // buildAsync returns a future, and the listener runs on the main executor once it
        // completes, so get() returns without waiting.
        val controllerFuture = MediaController.Builder(appContext, sessionToken).buildAsync()
        controllerFuture.addListener(
            {
                controller = controllerFuture.get()
                controller?.let { connectedController ->
                    connectedController.addListener(
                        object : Player.Listener {
                            // The play-state and playback-state callbacks are ignored while VLC is
                            // active, because stopping Media3 for VLC fires them too.
                            override fun onIsPlayingChanged(isPlaying: Boolean) {
                                if (playbackEngine != PlaybackEngine.Vlc) {
                                    syncPlayer(connectedController)
                                    savePlaybackStateSoon(force = true)
                                }
                            }

                            override fun onPlaybackStateChanged(playbackState: Int) {
                                if (playbackEngine != PlaybackEngine.Vlc) {
                                    syncPlayer(connectedController)
                                    savePlaybackStateSoon(force = true)
                                }
                            }

                            override fun onMediaItemTransition(
                                mediaItem: MediaItem?,
                                reason: Int,
                            ) {
                                // Not guarded here because syncPlayer itself returns while VLC is
                                // active.
                                syncPlayer(connectedController)
                                savePlaybackStateSoon(force = true)
                            }
                        },
                    )
                    connectedController.addListener(ControllerPlayerListener(this@MainViewModel))
                    // The first sync picks up whatever the service is already playing before
                    // restore runs, and restore returns if that left a current track.
                    syncPlayer(connectedController)
                    restorePlaybackIfNeeded()
                    // Polls once a second, following whichever engine is active, until the view
                    // model's scope is cancelled.
                    progressJob = viewModelScope.launch {
                        syncControllerLoop(this@MainViewModel, connectedController)
                    }
                }
            },
            ContextCompat.getMainExecutor(appContext),
        )
    }

    /**
     * Retries failed Media3 playback, with one retry budget per track shared by both retry kinds.
     * A container error soon after a seek reloads at the saved position; other errors retry the
     * same way with a different message. Once the budget is used up, playback stops with an error.
     */
    internal fun handleMedia3PlaybackError(error: PlaybackException) {
        if (playbackEngine != PlaybackEngine.Media3) return
        val track = _uiState.value.currentTrack ?: return
        DiagLogger.log(
            getApplication(),
            "Media3",
            "error track=${track.path} code=${error.errorCodeName} message=${error.localizedMessage} cause=${error.cause?.localizedMessage}"
        )
        // Switching tracks resets the count, so each track gets its own budget.
        if (media3RetryTrackPath != track.path) {
            resetMedia3Retry(track.path)
        }
        val message = playbackErrorMessage(error)
        val soonAfterSeek = System.currentTimeMillis() - lastMedia3SeekAtMs <= MEDIA3_SEEK_ERROR_WINDOW_MS
        // Error 3003 shortly after a seek: reseek once at the saved position
        if (error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED && soonAfterSeek && media3RetryCount < MEDIA3_MAX_AUTO_RETRY) {
            media3RetryCount += 1
            _uiState.update {
                it.copy(
                    statusMessage = "远端随机读取失败，正在重新定位播放...",
                    errorMessage = null,
                    isBuffering = true
                )
            }
            viewModelScope.launch {
                // After the delay the retry is dropped if the engine switched or another track
                // became current, so a stale retry cannot take over the player.
                delay(MEDIA3_AUTO_RETRY_DELAY_MS)
                val player = controller ?: return@launch
                val state = _uiState.value
                if (playbackEngine != PlaybackEngine.Media3) return@launch
                if (state.currentTrack?.path != track.path) return@launch
                runCatching {
                    val queue = state.queue.ifEmpty { state.filteredTracks }.ifEmpty { state.tracks }
                    // Rebuilds the window at the position from state as read after the delay,
                    // which is the last position synced before the error.
                    setPlayerWindow(player, state.config, queue, track, state.positionMs)
                    player.play()
                }.onFailure { error ->
                    _uiState.update {
                        it.copy(
                            isPlaying = false,
                            isBuffering = false,
                            errorMessage = "重新定位失败：${error.localizedMessage ?: error.javaClass.simpleName}"
                        )
                    }
                }
            }
            return
        }
        // Any other error also retries while budget remains, reusing the same reload-at-position
        // logic.
        if (media3RetryCount < MEDIA3_MAX_AUTO_RETRY) {
            media3RetryCount += 1
            _uiState.update {
                it.copy(
                    statusMessage = "播放异常，正在重试：${track.name}",
                    errorMessage = null,
                    isBuffering = true
                )
            }
            viewModelScope.launch {
                delay(MEDIA3_AUTO_RETRY_DELAY_MS)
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
                            errorMessage = "播放重试失败：${error.localizedMessage ?: error.javaClass.simpleName}"
                        )
                    }
                }
            }
            return
        }
        // With the budget spent the error is final and shown as the message from
        // playbackErrorMessage.
        _uiState.update {
            it.copy(
                isPlaying = false,
                isBuffering = false,
                errorMessage = "播放失败：$message"
            )
        }
    }

    private fun resetMedia3Retry(trackPath: String?) {
        // Records which track the budget belongs to and resets the count to zero.
        media3RetryTrackPath = trackPath
        media3RetryCount = 0
    }

    private fun playbackErrorMessage(error: PlaybackException): String {
        // Uses the first non-blank of the error code name, the message and the cause's message; if
        // all are missing or blank, the exception class name.
        val parts = listOfNotNull(error.errorCodeName, error.localizedMessage, error.cause?.localizedMessage)
        return parts.firstOrNull { it.isNotBlank() } ?: error.javaClass.simpleName
    }

    internal fun setPlayMode(mode: PlayMode) {
        val oldMode = _uiState.value.playMode
        // The controller's shuffle and repeat flags are applied even when the mode is unchanged,
        // so a reapplied mode from storage still reaches a newly connected controller.
        controller?.let { applyMedia3PlaybackMode(it, mode) }
        if (oldMode == mode) return
        // Leaving Shuffle drops the predictions, so returning to it later starts fresh.
        if (mode != PlayMode.Shuffle) {
            predictedShuffleTracks = emptyList()
        }
        _uiState.update { it.copy(playMode = mode) }
        // The window is rebuilt because its shape depends on the mode; Sequence windows stop at
        // the queue's end while RepeatAll and Shuffle windows wrap.
        rebuildMedia3QueueForCurrentMode()
        schedulePlaybackPrefetch()
    }

    private fun applyMedia3PlaybackMode(player: Player, mode: PlayMode) {
        // Shuffle turns on Media3 shuffle with repeat-all, RepeatAll repeats the window, RepeatOne
        // repeats the item, and Sequence turns repeat off.
        player.shuffleModeEnabled = mode == PlayMode.Shuffle
        player.repeatMode = when (mode) {
            PlayMode.RepeatAll, PlayMode.Shuffle -> Player.REPEAT_MODE_ALL
            PlayMode.RepeatOne -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
    }

    private fun rebuildMedia3QueueForCurrentMode() {
        // Only a connected controller in Media3 mode with a current track in the queue is rebuilt;
        // any other case returns.
        val player = controller ?: return
        if (playbackEngine != PlaybackEngine.Media3) return
        val snapshot = _uiState.value
        val track = snapshot.currentTrack ?: return
        val queue = snapshot.queue.ifEmpty { snapshot.filteredTracks }.ifEmpty { snapshot.tracks }
        if (queue.isEmpty()) return
        val startIndex = queue.indexOfFirst { it.path == track.path }
        if (startIndex < 0) return
        val positionMs = snapshot.positionMs
        // Position and play state are captured before launching, so the rebuilt window resumes
        // where it was and keeps playing or paused.
        val shouldPlay = snapshot.isPlaying
        viewModelScope.launch {
            setPlayerWindow(
                player = player,
                config = snapshot.config,
                queue = queue,
                track = track,
                positionMs = positionMs
            )
            if (shouldPlay) player.play() else player.pause()
        }
    }

    private fun cancelPlaybackPrefetch() {
        // Nulls the field so a finished or cancelled job is not kept.
        prefetchJob?.cancel()
        prefetchJob = null
    }

    private fun schedulePlaybackPrefetch(delayMs: Long = PREFETCH_DELAY_MS) {
        // Each call replaces any pending prefetch. Rapid skips therefore prefetch only for the
        // last track, after the delay.
        cancelPlaybackPrefetch()
        prefetchJob = viewModelScope.launch {
            delay(delayMs)
            runPlaybackPrefetchNow()
        }
    }

    internal suspend fun runPlaybackPrefetchNow() {
        val snapshot = _uiState.value
        // Prefetch needs a complete config, a current track and the Media3 engine; VLC playback is
        // never prefetched.
        if (!snapshot.config.isComplete || snapshot.currentTrack == null) return
        if (playbackEngine != PlaybackEngine.Media3) return
        // Tracks that need VLC are left out because Media3 will not play them.
        val targets = predictedPrefetchTracks(snapshot)
            .filterNot { it.requiresVlcPlayback() }
            .take(PREFETCH_TRACK_COUNT)
        if (targets.isEmpty()) return
        withContext(Dispatchers.IO) {
            prefetchPlaybackTracks(getApplication(), snapshot.config, targets)
        }
    }

    /**
     * Predicts which tracks play next for prefetching. Example with queue [A, B, C, D] and C
     * current: Sequence gives [D], RepeatAll gives [D, A, B], and RepeatOne gives nothing. Each
     * result is then cut to PREFETCH_TRACK_COUNT.
     */
    private fun predictedPrefetchTracks(snapshot: AppUiState): List<Track> {
        val currentPath = snapshot.currentTrack?.path ?: return emptyList()
        val queue = snapshot.queue.ifEmpty { snapshot.filteredTracks }.ifEmpty { snapshot.tracks }
        if (queue.isEmpty()) return emptyList()
        val currentIndex = queue.indexOfFirst { it.path == currentPath }
        if (currentIndex < 0) return emptyList()
        return when (snapshot.playMode) {
            PlayMode.Sequence -> queue.drop(currentIndex + 1).take(PREFETCH_TRACK_COUNT)
            PlayMode.RepeatAll -> {
                val after = queue.drop(currentIndex + 1)
                val before = queue.take(currentIndex)
                (after + before).take(PREFETCH_TRACK_COUNT)
            }
            PlayMode.Shuffle -> {
                // Keep earlier predictions that are still in the queue, then top up with random picks
                val prepared = predictedShuffleTracks.filter { track ->
                    track.path != currentPath && queue.any { it.path == track.path }
                }
                // Fills up to two predictions. Example: one kept prediction gives needed = 1, so
                // one random track that is neither current nor already predicted is added.
                val needed = 2 - prepared.size
                val fills = if (needed > 0) {
                    queue.filter { it.path != currentPath && prepared.none { item -> item.path == it.path } }
                        .shuffled()
                        .take(needed)
                } else {
                    emptyList()
                }
                // The stored predictions are the returned list, so prefetch and the next shuffle
                // pick agree.
                predictedShuffleTracks = (prepared + fills).take(PREFETCH_TRACK_COUNT)
                predictedShuffleTracks
            }
            PlayMode.RepeatOne -> emptyList()
        }
    }

    /**
     * Example: with a 200000 ms duration, 250000 becomes 199500 and -50 becomes 0. With a duration
     * of 1000 ms or less, including unknown 0, only the lower bound applies.
     */
    private fun coerceSeekPosition(positionMs: Long): Long {
        val duration = _uiState.value.durationMs
        val nonNegative = positionMs.coerceAtLeast(0L)
        return if (duration > 1000L) {
            nonNegative.coerceAtMost(duration - 500L)
        } else {
            nonNegative
        }
    }

    private fun loadLyrics(track: Track, forceRefresh: Boolean = false) {
        // Any running lyric job is cancelled first, whether the cache hits or not.
        lyricJob?.cancel()
        if (forceRefresh) {
            lyricCache.remove(track.path)
            rawLyricCache.remove(track.path)
        }
        val cached = lyricCache[track.path]
        // A cache hit is applied only if the track is still current. It resets the offset to 0
        // because the cached lines already carry any saved timing.
        if (!forceRefresh && cached != null) {
            val cachedRaw = rawLyricCache[track.path].orEmpty()
            _uiState.update {
                if (it.currentTrack?.path == track.path) {
                    it.copy(
                        lyrics = cached,
                        rawLyrics = cachedRaw,
                        lyricOffsetMs = 0L,
                        lyricStatus = "已加载缓存歌词",
                        currentLyricIndex = cached.indexOfLastBeforeOrAt(it.positionMs).coerceAtLeast(0)
                    )
                } else {
                    it
                }
            }
            return
        }
        // Only the network path takes a new request id; a cache hit needs none because no job
        // runs.
        lyricRequestId += 1
        val requestId = lyricRequestId
        lyricJob = viewModelScope.launch {
            loadLyricsCoroutine(track, forceRefresh, requestId)
        }
    }

    internal fun maybeAutoSyncLyrics(track: Track, durationSeconds: Long?) {
        val config = _uiState.value.config
        // An incomplete config or a negative mark for the track skips auto-sync without cancelling
        // one already running.
        if (!config.isComplete) return
        if (lyricSyncStore.hasNegativeMark(track.path)) {
            Log.d("LyricSync", "negative mark, skip auto sync path=${track.path}")
            return
        }
        // Only one auto-sync runs at a time, and the config is captured before it starts on IO.
        lyricAutoSyncJob?.cancel()
        lyricAutoSyncJob = viewModelScope.launch(Dispatchers.IO) {
            maybeAutoSyncLyrics(this@MainViewModel, track, config, durationSeconds)
        }
    }

    internal fun parsePreviewLyrics(rawLyrics: String): List<LyricLine> {
        // LRC lyrics are returned as parsed. Example of the fallback: "Hello\n[ti:x]\nWorld" gives
        // Hello at 0 ms and World at 5000 ms, because the tag line is dropped before the indexes
        // are counted.
        val parsed = parseLrc(rawLyrics)
        if (parsed.isNotEmpty()) return parsed
        // Text without LRC timestamps: show each non-tag line, spaced five seconds apart
        return rawLyrics.lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() && !it.startsWith("[") }
            .mapIndexed { index, line -> LyricLine(index * 5000L, line) }
            .toList()
    }

    private fun startManualLyricMatch(trackPath: String, artistName: String, trackName: String, askingDialog: LyricMatchDialogState) {
        // If the dialog's track is no longer playing, the search is cancelled with a status
        // message and the dialog closes.
        val track = _uiState.value.currentTrack?.takeIf { it.path == trackPath }
        if (track == null) {
            _uiState.update {
                it.copy(
                    lyricStatus = "歌曲已切换，已取消本次歌词刷新",
                    lyricMatchDialog = null
                )
            }
            return
        }
        lyricJob?.cancel()
        lyricConfirmJob?.cancel()
        _uiState.update {
            it.copy(
                lyricMatchDialog = null
            )
        }
        // The manual search takes a new request id and gets the dialog it was started from, so it
        // can restore that dialog.
        lyricRequestId += 1
        val requestId = lyricRequestId
        lyricJob = viewModelScope.launch {
            startManualLyricMatch(track, requestId, artistName, trackName, askingDialog)
        }
    }

    private fun updateCurrentLyric(positionMs: Long) {
        val state = _uiState.value
        val computedIndex = indexOfLastBeforeOrAt(state.lyrics, positionMs)
        val seekTarget = lyricSeekTargetIndex
        if (seekTarget != null) {
            val targetTimeMs = state.lyrics.getOrNull(seekTarget)?.timeMs
            // The lock ends once the lock time passes or the computed line reaches the target;
            // then the lock fields are cleared and normal tracking resumes.
            if (targetTimeMs != null && System.currentTimeMillis() <= lyricSeekLockUntilMs && computedIndex < seekTarget) {
                // Keep the seek target highlighted until playback actually reaches it
                if (positionMs < targetTimeMs && computedIndex < seekTarget) {
                    if (state.currentLyricIndex != seekTarget) applyCurrentLyricIndex(seekTarget, state.lyrics)
                    return
                }
            } else {
                lyricSeekTargetIndex = null
                lyricSeekLockUntilMs = 0L
            }
        }
        // An unchanged index still pushes the line, because pushNowPlayingLyric skips repeats and
        // this covers a fresh window whose pushed line was reset.
        if (computedIndex != state.currentLyricIndex) applyCurrentLyricIndex(computedIndex.coerceAtLeast(0), state.lyrics)
        else pushNowPlayingLyric(state.lyrics.getOrNull(state.currentLyricIndex)?.text.orEmpty())
    }

    private fun applyCurrentLyricIndex(index: Int, lyrics: List<LyricLine>) {
        // Negative indexes are raised to 0, so the first line shows before its timestamp.
        val safeIndex = index.coerceAtLeast(0)
        _uiState.update { it.copy(currentLyricIndex = safeIndex) }
        pushNowPlayingLyric(lyrics.getOrNull(safeIndex)?.text.orEmpty())
    }

    /**
     * Writes the current lyric into the title of the playing Media3 item, so the system media
     * session shows it. It applies only to Media3, only when the line changed, and any controller
     * error is swallowed by runCatching.
     */
    private fun pushNowPlayingLyric(lyric: String) {
        val safeLyric = lyric.trim()
        if (safeLyric == lastPushedLyricLine) return
        val activeController = controller ?: return
        if (playbackEngine != PlaybackEngine.Media3) return
        runCatching {
            val index = activeController.currentMediaItemIndex
            // The returns inside runCatching leave the whole method, because runCatching is
            // inline.
            if (index !in 0 until activeController.mediaItemCount) return
            val item = activeController.getMediaItemAt(index) ?: return
            val extras = item.mediaMetadata.extras
            val fileTitle = extras?.getString(NOW_PLAYING_SONG_TITLE_KEY).orEmpty()
            val artist = extras?.getString(NOW_PLAYING_ARTIST_KEY)
                ?: item.mediaMetadata.artist?.toString().orEmpty()
            val nowPlayingTitle = nowPlayingTitle(fileTitle, safeLyric.ifBlank { null })
            if (nowPlayingTitle.isBlank()) return
            val nowPlayingArtist = nowPlayingArtist(fileTitle, artist, safeLyric.isNotBlank())
            // Recorded before the metadata comparison, so a line already in the item is not
            // checked again next time.
            lastPushedLyricLine = safeLyric
            if (item.mediaMetadata.title?.toString() == nowPlayingTitle && item.mediaMetadata.artist?.toString() == nowPlayingArtist) return
            val metadata = item.mediaMetadata.buildUpon()
                .setTitle(nowPlayingTitle)
                .setArtist(nowPlayingArtist)
                .build()
            // The item is replaced with a copy that has the new metadata, leaving its position in
            // the window unchanged.
            activeController.replaceMediaItem(index, item.buildUpon().setMediaMetadata(metadata).build())
        }
    }

    private fun pushNowPlayingArtwork(art: EmbeddedArt) {
        val activeController = controller ?: return
        if (playbackEngine != PlaybackEngine.Media3) return
        runCatching {
            val index = activeController.currentMediaItemIndex
            if (index !in 0 until activeController.mediaItemCount) return
            val item = activeController.getMediaItemAt(index) ?: return
            // Attaches the cover bytes to the playing Media3 item with no picture type; VLC
            // playback is left alone.
            val metadata = item.mediaMetadata.buildUpon()
                .setArtworkData(art.imageBytes, null)
                .build()
            activeController.replaceMediaItem(index, item.buildUpon().setMediaMetadata(metadata).build())
        }
    }

    fun adjustLyricOffset(deltaMs: Long) {
        val state = _uiState.value
        // Empty lyrics do nothing, and lyrics without timestamps only get a status message.
        if (state.rawLyrics.isBlank() || state.lyrics.isEmpty()) return
        if (!hasLrcTimestamps(state.rawLyrics)) {
            _uiState.update { it.copy(statusMessage = "当前歌词没有时间轴，无法调整同步") }
            return
        }
        // Offsets are clamped to plus or minus 60 s; for example 59500 plus 1000 gives 60000.
        val nextOffset = (state.lyricOffsetMs + deltaMs).coerceIn(-60_000L, 60_000L)
        // Each adjustment reparses the raw text and applies the total offset to it, so repeated
        // small changes do not build up on shifted lines.
        val baseLyrics = parseLrc(state.rawLyrics)
        val adjustedLyrics = applyLyricOffset(baseLyrics, nextOffset)
        if (adjustedLyrics.isEmpty()) {
            _uiState.update { it.copy(statusMessage = "当前歌词时间轴解析失败，无法调整同步") }
            return
        }
        _uiState.update {
            it.copy(
                lyrics = adjustedLyrics,
                lyricOffsetMs = nextOffset,
                currentLyricIndex = indexOfLastBeforeOrAt(adjustedLyrics, it.positionMs).coerceAtLeast(0),
                statusMessage = "歌词偏移：${formatLyricOffset(nextOffset)}"
            )
        }
    }

    fun saveAdjustedLyrics() {
        val state = _uiState.value
        val track = state.currentTrack ?: return
        val offsetMs = state.lyricOffsetMs
        // Nothing is saved when the offset is zero, because the raw text would not change.
        if (state.rawLyrics.isBlank() || offsetMs == 0L) return
        if (!hasLrcTimestamps(state.rawLyrics)) {
            _uiState.update { it.copy(statusMessage = "当前歌词没有时间轴，无法保存同步调整") }
            return
        }

        // The offset is written into the raw timestamps, so the saved file carries the timing and
        // the in-memory offset can go back to 0.
        val adjustedRaw = shiftLrcTimestamps(state.rawLyrics, offsetMs)
        viewModelScope.launch {
            runCatching {
                repository.saveLyricServiceLyrics(
                    config = state.config,
                    track = track,
                    rawLyrics = adjustedRaw,
                    source = "lyric_offset_adjusted",
                    onStatus = { message -> _uiState.update { it.copy(statusMessage = message) } }
                )
            }.onSuccess { loaded ->
                val adjustedLines = loaded.lines.ifEmpty { parseLrc(adjustedRaw) }
                lyricCache[track.path] = adjustedLines
                rawLyricCache[track.path] = adjustedRaw
                _uiState.update {
                    it.copy(
                        lyrics = adjustedLines,
                        rawLyrics = adjustedRaw,
                        lyricOffsetMs = 0L,
                        statusMessage = "歌词时间轴已保存",
                        currentLyricIndex = indexOfLastBeforeOrAt(adjustedLines, it.positionMs).coerceAtLeast(0)
                    )
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                _uiState.update { it.copy(statusMessage = "歌词时间轴保存失败：${error.message}") }
            }
        }
    }


    /** Immediately apply the search filter to the visible track list. */
    fun applySearchNow() {
        // With a blank query, or on a screen that shows no track list, the base list is shown at
        // once and any lyric search is cancelled. An older filter still running is not cancelled
        // here, but its query check before publishing keeps it from overwriting this result.
        val state = _uiState.value
        val query = state.searchQuery.trim()
        val shouldFilterTracks =
            state.screen == AppScreen.AllSongs || state.showPlaylistTracks
        if (query.isBlank() || !shouldFilterTracks) {
            val base = searchBaseTracks(state)
            _uiState.update {
                it.copy(
                    filteredTracks = base,
                    lyricSearchMatches = emptyMap()
                )
            }
            lyricSearchJob?.cancel()
            return
        }
        trackFilterJob?.cancel()
        lyricSearchJob?.cancel()
        // Filtering runs on Default after both older jobs are cancelled, so only the newest query
        // runs.
        trackFilterJob = viewModelScope.launch(Dispatchers.Default) {
            val current = _uiState.value
            val baseTracks = searchBaseTracks(current)
            // Haystacks are built from the whole library, not just the base list; a track missing
            // from them is built on the spot.
            val haystacks = ensureSearchHaystacks(current.tracks)
            val normalizedQuery = query.lowercase(Locale.ROOT)
            val filtered = baseTracks.filter { track ->
                trackHaystackMatches(
                    haystacks[track.path] ?: buildTrackSearchHaystack(track),
                    normalizedQuery
                )
            }
            // The result is dropped if the job was cancelled or the query changed during
            // filtering; the same check inside update covers a change between the two.
            if (!isActive || _uiState.value.searchQuery.trim() != query) return@launch
            _uiState.update {
                // Only publish the result if the query has not changed meanwhile.
                if (it.searchQuery.trim() == query) {
                    it.copy(
                        filteredTracks = filtered,
                        lyricSearchMatches = emptyMap()
                    )
                } else {
                    it
                }
            }
            lyricSearchRequestId++
            val requestId = lyricSearchRequestId
            // Launched inside the filter job, so it is its child, and cancelling trackFilterJob
            // cancels the lyric search too.
            lyricSearchJob = launch { applySearchNowResult(query, requestId) }
        }
    }

    /**
     * The AllSongs screen without an open playlist uses the whole library; any other case uses the
     * selected playlist's tracks, or nothing when no playlist is selected.
     */
    internal fun searchBaseTracks(state: AppUiState): List<Track> = when {
        state.screen == AppScreen.AllSongs && !state.showPlaylistTracks -> state.tracks
        else -> {
            val playlist = state.selectedPlaylist ?: return emptyList()
            tracksForPlaylist(state.tracks, playlist)
        }
    }

    private fun ensureSearchHaystacks(tracks: List<Track>): Map<String, String> {
        val existing = searchHaystacks
        // Compares by identity: a new list instance rebuilds even with the same content, and an
        // empty map always rebuilds.
        if (searchHaystackTracks === tracks && existing.isNotEmpty()) return existing
        val next = HashMap<String, String>(tracks.size)
        tracks.forEach { track ->
            next[track.path] = buildTrackSearchHaystack(track)
        }
        searchHaystackTracks = tracks
        searchHaystacks = next
        return next
    }

    private suspend fun runBusy(message: String, block: suspend () -> String?) {
        // Marks loading and shows the message while clearing old errors. On success the block's
        // result becomes the status, even when null clears it; on failure the exception message
        // becomes the error.
        _uiState.update { it.copy(isLoading = true, statusMessage = message, errorMessage = null) }
        runCatching { block() }
            .onSuccess { result -> _uiState.update { it.copy(isLoading = false, statusMessage = result, errorMessage = null) } }
            .onFailure { error ->
                _uiState.update { it.copy(isLoading = false, statusMessage = null, errorMessage = error.message) }
            }
    }

    /**
     * Non-negative counts report scan progress, so 0 still shows a count. A negative count shows
     * the given message, or a general message when that is blank.
     */
    internal fun scanStatusText(count: Int, message: String): String =
        when {
            count >= 0 -> "正在扫描 WebDAV 曲库，已发现 $count 首，可能影响网络播放..."
            message.isNotBlank() -> message
            else -> "正在处理曲库索引..."
        }

    internal fun updatePlaybackConnection(config: WebDavConfig) {
        // Only complete credentials replace the playback connection settings; blank ones leave the
        // earlier settings in place.
        if (config.username.isNotBlank() && config.password.isNotBlank()) {
            PlaybackConnection.setConfig(
                PlaybackConnectionConfig(
                    webDavAuthHeader(config.username, config.password),
                    config.verifySsl
                )
            )
        }
    }

    // ===== Cover art =====

    internal fun loadCoverArt(track: Track?) {
        // A cache hit shows the stored art at once. A miss clears the art but sets the path, so
        // the UI knows the empty cover belongs to this track. Negative marks and incomplete
        // configs stop there; otherwise the loadCoverArt overload probes on IO.
        coverArtJob?.cancel()
        val path = track?.path.orEmpty()
        if (path.isNotBlank()) {
            val embedded = runCatching { coverArtStore.read(path) }.getOrNull()
            if (embedded != null) {
                Log.d("CoverArt", "cache hit path=$path bytes=${embedded.bytes.size}")
                _uiState.update {
                    it.copy(
                        coverArtBytes = embedded.bytes,
                        coverArtMimeType = embedded.mimeType,
                        coverArtTrackPath = path
                    )
                }
                return
            }
            _uiState.update {
                it.copy(
                    coverArtBytes = null,
                    coverArtMimeType = "",
                    coverArtTrackPath = path
                )
            }
            if (coverArtStore.hasNegativeMark(path)) {
                Log.d("CoverArt", "negative mark, skip probe path=$path")
                return
            }
            val config = _uiState.value.config
            if (!config.isComplete) {
                Log.d("CoverArt", "config incomplete, skip probe path=$path")
                return
            }
            coverArtJob = viewModelScope.launch(Dispatchers.IO) {
                loadCoverArt(this@MainViewModel, path, track, config)
            }
        } else {
            // No track means no cover at all, with an empty owning path.
            _uiState.update {
                it.copy(
                    coverArtBytes = null,
                    coverArtMimeType = "",
                    coverArtTrackPath = ""
                )
            }
        }
    }

    /** Looks for a cover image file next to the track; responses under 1 KiB are ignored. */
    internal suspend fun probeSidecarArt(client: WebDavClient, trackPath: String): EmbeddedArt? {
        // Tries the candidate paths in order and asks for offsets 0 through MAX_SIDE_CAR_BYTES -
        // 1. Failed reads and short responses move on to the next candidate; the first large
        // enough response is returned labeled as JPEG whatever its real format.
        for (candidate in coverSidecarCandidates(trackPath)) {
            if (!coroutineContext.isActive) return null
            val bytes = runCatching { client.readRange(candidate, 0L, MAX_SIDE_CAR_BYTES - 1) }.getOrNull()
            if (bytes != null && bytes.size >= MIN_SIDE_CAR_BYTES) {
                Log.d("CoverArt", "sidecar found path=$candidate bytes=${bytes.size}")
                return EmbeddedArt(bytes, "image/jpeg")
            }
        }
        return null
    }

    /** Searches an online cover for the track and returns the artwork with its match score. */
    internal suspend fun probeOnlineCover(track: Track?): Pair<EmbeddedArt, Double>? {
        // Cancellation is checked before and between the network steps, so a cancelled cover job
        // stops without another request.
        if (!coroutineContext.isActive) return null
        if (track == null) return null
        val title = displaySongTitle(track)
        // The artist falls back to the raw artist when no display artist is set. An empty search
        // term skips the online search.
        val artist = track.displayArtist.ifBlank { track.artist }.trim()
        if (coverSearchTerm(title, artist).isBlank()) return null
        // A failed search becomes an empty candidate list, which gives no best match and so null.
        val candidates = runCatching { onlineCoverClient.search(artist, title) }.getOrDefault(emptyList())
        if (!coroutineContext.isActive) return null
        val cover: ScoredOnlineCover = bestOnlineCover(candidates, title, artist) ?: return null
        val bytes = runCatching { onlineCoverClient.fetchArtwork(cover.candidate.artworkUrl) }.getOrNull()
            ?: return null
        Log.d(
            "CoverArt",
            "online cover found hit=${cover.candidate.trackName} - ${cover.candidate.artistName} " +
                "score=${"%.2f".format(cover.score)} bytes=${bytes.size}"
        )
        return EmbeddedArt(bytes, "image/jpeg") to cover.score
    }


    internal suspend fun autoSaveOnlineCoverSidecar(
        client: WebDavClient,
        trackPath: String,
        art: EmbeddedArt,
    ) {
        // Failures are only logged, so a failed auto-save never interrupts cover loading.
        runCatching {
            client.writeBytes(coverSidecarWritePath(trackPath), art.imageBytes, art.mimeType)
        }.onSuccess {
            Log.d("CoverArt", "online cover auto-saved path=$trackPath bytes=${art.imageBytes.size}")
        }.onFailure { error ->
            Log.d("CoverArt", "online cover auto-save failed path=$trackPath error=${error.message}")
        }
    }

    internal fun applyCoverArt(
        trackPath: String,
        art: EmbeddedArt,
    ) {
        // The store is written even if the track changed, so the art is cached for later; the UI
        // changes only if the track is still current.
        coverArtStore.writeArt(trackPath, art)
        // Set inside the update lambda; if the lambda runs again it gives the same result.
        var changed = false
        _uiState.update { state ->
            if (state.currentTrack?.path == trackPath) {
                changed = true
                state.copy(coverArtBytes = art.imageBytes, coverArtMimeType = art.mimeType, coverArtTrackPath = trackPath)
            } else {
                state
            }
        }
        if (changed) {
            // Callers run on IO, and the controller only takes calls on the main thread.
            viewModelScope.launch(Dispatchers.Main) { pushNowPlayingArtwork(art) }
        }
    }

    fun setCoverArtFromImage(uri: Uri) {
        // Needs a current track and a complete config; otherwise a status message explains why
        // nothing was saved.
        val track = _uiState.value.currentTrack ?: return
        val config = _uiState.value.config
        if (!config.isComplete) {
            _uiState.update { it.copy(statusMessage = "WebDAV 未配置，无法保存封面") }
            return
        }
        coverArtJob?.cancel()
        coverArtJob =
            viewModelScope.launch(Dispatchers.IO) {
                _uiState.update { it.copy(statusMessage = "正在保存封面...") }
                val result =
                    runCatching {
                        // Reads the picture through the content resolver. error() throws with the
                        // message that the failure branch shows.
                        val bytes =
                            getApplication<Application>().contentResolver.openInputStream(uri)?.use { it.readBytes() }
                                ?: error("无法读取图片")
                        // The image is shrunk and converted to JPEG before upload, so the sidecar
                        // is always JPEG.
                        val jpeg = compressImageToJpeg(bytes, MAX_SIDE_CAR_PX) ?: error("图片无法解码")
                        val normalized = config.copy(baseUrl = normalizeBaseUrl(config.baseUrl))
                        val client = WebDavClient(normalized)
                        // Writes the sidecar next to the track; only after that succeeds is the
                        // art cached and shown.
                        client.writeBytes(coverSidecarWritePath(track.path), jpeg, "image/jpeg")
                        jpeg
                    }
                result.onSuccess { jpeg ->
                    Log.d("CoverArt", "cover saved path=${track.path} bytes=${jpeg.size}")
                    applyCoverArt(track.path, EmbeddedArt(jpeg, "image/jpeg"))
                    _uiState.update { it.copy(statusMessage = "封面已保存") }
                }.onFailure { error ->
                    Log.d("CoverArt", "cover save failed path=${track.path} reason=${error.message}")
                    _uiState.update { it.copy(statusMessage = "封面保存失败：${error.message ?: "网络错误"}") }
                }
            }
    }

    fun searchOnlineCoverForCurrentTrack() {
        // Cancels other cover work and shows a searching flag until the result is stored.
        val track = _uiState.value.currentTrack ?: return
        coverArtJob?.cancel()
        coverArtJob =
            viewModelScope.launch(Dispatchers.IO) {
                _uiState.update { it.copy(isSearchingOnlineCover = true) }
                val title = displaySongTitle(track)
                val artist = (track.displayArtist.takeIf { it.isNotBlank() } ?: track.artist).trim()
                val result =
                    runCatching {
                        // The best match is fetched and kept only as a preview. Nothing is written
                        // until confirmOnlineCoverSave.
                        val candidate = bestOnlineCover(onlineCoverClient.search(artist, title), title, artist) ?: return@runCatching null
                        val imageBytes = onlineCoverClient.fetchArtwork(candidate.candidate.artworkUrl) ?: return@runCatching null
                        Triple(imageBytes, candidate.candidate.trackName, candidate.candidate.artistName)
                    }.getOrNull()
                // A newer save or search cancels this job. runCatching also swallows the
                // cancellation, so without this check a stale job would clear isSearchingOnlineCover or
                // report "not found" over the newer request's state.
                if (isActive) {
                    _uiState.update { state ->
                        if (result != null) {
                            val (imageBytes, remoteTitle, remoteArtist) = result
                            state.copy(
                                onlineCoverPreviewBytes = imageBytes,
                                onlineCoverPreviewSource = "iTunes: $remoteTitle - $remoteArtist",
                                onlineCoverPreviewTrackPath = track.path,
                                isSearchingOnlineCover = false,
                            )
                        } else {
                            state.copy(isSearchingOnlineCover = false, statusMessage = "在线没有找到匹配的封面")
                        }
                    }
                }
            }
    }

    // ================== 在线搜索歌词与专辑封面 ==================

    fun confirmOnlineCoverSave() {
        // Uses the current track and the preview bytes as they are now; without either, or with an
        // incomplete config, nothing is saved.
        val snapshot = _uiState.value
        val currentTrack = snapshot.currentTrack ?: return
        val bytes = snapshot.onlineCoverPreviewBytes ?: return
        val config = snapshot.config
        if (!config.isComplete) {
            _uiState.update { it.copy(statusMessage = "WebDAV 未配置，无法保存封面") }
            return
        }
        coverArtJob?.cancel()
        coverArtJob = viewModelScope.launch(Dispatchers.IO) {
            // Runs on IO and replaces any other cover job.
            confirmOnlineCoverSave(config, currentTrack, bytes, this@MainViewModel)
        }
    }

    /** 取消预览：丢 bytes，什么都不写 */
    fun dismissOnlineCoverPreview() {
        // Only clears the preview fields; cached and stored cover art stay as they were.
        _uiState.update {
            it.copy(
                onlineCoverPreviewBytes = null,
                onlineCoverPreviewTrackPath = "",
                onlineCoverPreviewSource = "",
            )
        }
    }

    /**
     * 这里做两步压缩：
     * 1. BitmapFactory inSampleSize 按 2 的倍数抽样，直到长宽都不超过 maxPx 的两倍（用 inJustDecodeBounds 先量原图），
     *    长边仍大于 maxPx 时再缩放到 maxPx；
     * 2. bitmap.compress(JPEG, 85) 转回字节流。
     * 如果解码或压缩失败直接返回 null。
     */
    private fun compressImageToJpeg(bytes: ByteArray, maxPx: Int): ByteArray? {
        // Example with maxPx 1000 and a 4000 by 3000 picture: the sample goes 1 then 2, since 2000
        // is no longer above 2000, which decodes about 2000 by 1500; scaling by 0.5 then gives
        // 1000 by 750.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // Data whose size cannot be read, such as a non-image, returns null without a full decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        while (bounds.outWidth / sample > maxPx * 2 || bounds.outHeight / sample > maxPx * 2) {
            sample *= 2
        }
        val decoded = BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null
        // 截到 maxPx 长边
        val largest = maxOf(decoded.width, decoded.height)
        val resized = if (largest > maxPx) {
            val scale = maxPx.toFloat() / largest
            val w = (decoded.width * scale).toInt().coerceAtLeast(1)
            val h = (decoded.height * scale).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(decoded, w, h, true)
        } else {
            decoded
        }
        // JPEG quality 85; a failed compress returns null.
        return ByteArrayOutputStream().use { out ->
            val ok = resized.compress(Bitmap.CompressFormat.JPEG, 85, out)
            if (!ok) null else out.toByteArray()
        }
    }

    /** 在 IO 线程上计算已缓存的歌曲并写入 [AppUiState.cachedTrackPaths]；配置不完整或没有歌曲时清空。 */
    internal fun refreshCachedTrackMarks() {
        // The earlier job is cancelled and the track list is captured now, so later library
        // changes need another call, which loadCachedLibrary and applyTrackFileMutation both make.
        cachedTracksJob?.cancel()
        val snapshot = _uiState.value
        // The base URL is normalized on a copy, leaving the state's config as typed.
        val config = snapshot.config.copy(baseUrl = normalizeBaseUrl(snapshot.config.baseUrl))
        val trackSnapshot = snapshot.tracks
        if (!config.isComplete || trackSnapshot.isEmpty()) {
            _uiState.update { it.copy(cachedTrackPaths = emptySet()) }
            return
        }

        cachedTracksJob = viewModelScope.launch(Dispatchers.IO) {
            refreshCachedTrackMarks(trackSnapshot, config)
        }
    }

    // ------------------------------------------------------------------
    // Playback restoration + playlist lookup + cleanup
    // ------------------------------------------------------------------

    internal fun restorePlaybackIfNeeded() {
        // Restore runs at most once. Until a saved track, its library entry and a controller all
        // exist, it returns without setting the flag, so a later call can still restore. A track
        // the user already plays is never replaced by the saved one.
        if (restoredPlayback || savedPlaybackState.trackPath.isBlank() || _uiState.value.currentTrack != null) return
        val snapshot = _uiState.value
        val restoredTrack = trackByPath[savedPlaybackState.trackPath] ?: return
        val currentController = controller ?: return
        // An unknown saved screen name falls back to AllSongs, and a saved Settings screen also
        // opens as AllSongs.
        val restoredScreen = runCatching { AppScreen.valueOf(savedPlaybackState.screenName) }.getOrDefault(AppScreen.AllSongs)
        val cleanRestoredScreen = if (restoredScreen == AppScreen.Settings) AppScreen.AllSongs else restoredScreen
        val restoredPlaylist = findPlaylistByName(snapshot.playlists, savedPlaybackState.playlistName)
        // The queue is the saved playlist's tracks when that playlist still exists, otherwise the
        // whole library.
        val queue = if (restoredPlaylist != null) {
            tracksForPlaylist(snapshot.tracks, restoredPlaylist)
        } else {
            snapshot.tracks
        }
        // Called while currentTrack is still null, so its window rebuild finds no current track
        // and returns; playWithCurrentEngine below sets the window.
        setPlayMode(savedPlaybackState.playMode)
        _uiState.update {
            it.copy(
                screen = cleanRestoredScreen,
                selectedPlaylist = restoredPlaylist,
                queue = queue,
                currentTrack = restoredTrack,
                positionMs = savedPlaybackState.positionMs.coerceAtLeast(0L),
                playMode = savedPlaybackState.playMode,
                showPlaylistTracks = restoredPlaylist != null && cleanRestoredScreen != AppScreen.AllSongs,
                playerExpanded = savedPlaybackState.playerExpanded,
            )
        }
        applySearchNow()
        // Set before playback launches, so another call during the launch cannot restore twice.
        restoredPlayback = true
        viewModelScope.launch {
            // Restores paused at the saved position, then loads lyrics for the restored track.
            playWithCurrentEngine(currentController, snapshot.config, queue, restoredTrack, savedPlaybackState.positionMs.coerceAtLeast(0L), autoPlay = false)
            loadLyrics(restoredTrack)
        }
    }

    private fun findPlaylistByName(playlists: Playlists, name: String): PlaylistSummary? {
        // A blank name means no playlist. The all-songs name maps to the library's full path list,
        // and custom playlists are checked before system ones, so a custom list hides a system
        // list of the same name.
        if (name.isBlank()) return null
        if (name == "所有歌曲") return PlaylistSummary("所有歌曲", playlists.all)
        playlists.custom[name]?.let { return PlaylistSummary(name, it) }
        playlists.system[name]?.let { return PlaylistSummary(name, it) }
        return null
    }

    /** 歌单缺 songs 时直接用全库。先按规范化路径匹配，找不到再按歌曲名匹配。 */
    private fun tracksForPlaylist(tracks: List<Track>, playlist: PlaylistSummary): List<Track> {
        // Entries matching neither a normalized path nor a track name are dropped. Only name
        // matches record their path in used, so two entries named Song resolve to two different
        // tracks named Song. A path entry is skipped if a name entry already took that track.
        if (playlist.songs.isEmpty()) return tracks
        val byPath = tracks.associateBy { normalizeWebDavPath(it.path) }
        val byName = tracks.groupBy { it.name }
        val used = mutableSetOf<String>()
        return playlist.songs.mapNotNull { songPath ->
            byPath[normalizeWebDavPath(songPath)].takeIf { it != null && it.path !in used }
                ?: byName[songPath].orEmpty().firstOrNull { it.path !in used }?.also { used += it.path }
        }
    }

    private fun savePlaybackStateSoon(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Unforced calls within 3000 ms of the last scheduled save are dropped. Example: a sync at
        // 0 s is saved at about 1 s, one at 2 s is dropped, and one at 3.5 s is accepted. Forced
        // calls always reschedule.
        if (!force && now - lastSavedAtMs < 3000L) return
        lastSavedAtMs = now
        saveStateJob?.cancel()
        saveStateJob = viewModelScope.launch {
            // The one-second delay groups quick changes, and because each call cancels the pending
            // job, the state written is the one read when the delay ends.
            delay(1000L)
            val snapshot = _uiState.value
            val state = SavedPlaybackState(
                trackPath = snapshot.currentTrack?.path ?: "",
                positionMs = snapshot.positionMs,
                playMode = snapshot.playMode,
                screenName = snapshot.screen.name,
                playlistName = snapshot.selectedPlaylist?.name ?: "",
                playerExpanded = snapshot.playerExpanded,
            )
            repository.savePlaybackState(state)
        }
    }

    override fun onCleared() {
        // The bus handler is removed first so outside actions no longer reach this view model,
        // then the receiver, audio focus and notification are released.
        PlaybackActionBus.register(null)
        getApplication<Application>().unregisterReceiver(becomingNoisyReceiver)
        abandonVlcAudioFocus()
        VlcPlaybackNotification.cancel(getApplication())
        // The listed jobs are cancelled here; the rest belong to viewModelScope, which the
        // framework cancels when the view model is cleared.
        progressJob?.cancel()
        lyricJob?.cancel()
        lyricConfirmJob?.cancel()
        lyricSearchJob?.cancel()
        cachedTracksJob?.cancel()
        prefetchJob?.cancel()
        // Releasing the VLC player and the controller ends playback resources and the session
        // connection.
        vlcPlayerOrNull?.release()
        controller?.release()
        super.onCleared()
    }
}
