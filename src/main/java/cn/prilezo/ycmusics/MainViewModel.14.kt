package cn.prilezo.ycmusics

import android.annotation.SuppressLint
import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.session.MediaController
import cn.prilezo.ycmusics.data.MusicRepository
import cn.prilezo.ycmusics.data.PlaylistSummary
import cn.prilezo.ycmusics.data.Playlists
import cn.prilezo.ycmusics.data.SavedPlaybackState
import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.normalizeBaseUrl
import cn.prilezo.ycmusics.data.normalizeWebDavPath
import cn.prilezo.ycmusics.vlcplayer.VlcAudioPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream

@SuppressLint("UnspecifiedRegisterReceiverFlag")
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = MusicRepository(application)

    private val _uiState = MutableStateFlow(AppUiState())

    private var controller: MediaController? = null
    private var vlcPlayerOrNull: VlcAudioPlayer? = null

    private var progressJob: Job? = null
    private var lyricJob: Job? = null
    private var lyricConfirmJob: Job? = null
    private var lyricSearchJob: Job? = null
    private var cachedTracksJob: Job? = null
    private var prefetchJob: Job? = null
    private var coverArtJob: Job? = null
    private var lastSavedAtMs = 0L
    private var saveStateJob: Job? = null

    private var trackByPath: Map<String, Track> = emptyMap()

    private var restoredPlayback = false
    private var savedPlaybackState = SavedPlaybackState()

    // ================== 在线搜索歌词与专辑封面 ==================

    fun confirmOnlineCoverSave() {
        val snapshot = _uiState.value
        val currentTrack = snapshot.currentTrack ?: return
        val bytes = snapshot.onlineCoverPreviewBytes ?: return
        val config = snapshot.config
        if (!config.isComplete) {
            _uiState.update { it.copy(noticeMessage = "WebDAV 未配置，无法保存封面") }
            return
        }
        // Only the most recent confirm writes a cover. An earlier save still running is cancelled.
        coverArtJob?.cancel()
        coverArtJob = viewModelScope.launch(Dispatchers.IO) {
            saveOnlineCover(config, currentTrack, bytes)
        }
    }

    /** 取消预览：丢 bytes，什么都不写 */
    fun dismissOnlineCoverPreview() {
        _uiState.update {
            it.copy(
                onlineCoverPreviewBytes = null,
                onlineCoverPreviewFor = "",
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
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // A bounds-only decode returns no bitmap. A non-positive size means the bytes are not a
        // decodable image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Halve the decode size until both sides fit within twice maxPx. For example, a 4000x3000
        // image with maxPx 512 gets sample 4 and decodes to about 1000x750, which is then scaled
        // to 512x384.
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
            // Keep at least 1 pixel per side, so a very thin image never gets a zero dimension
            // after scaling.
            val w = (decoded.width * scale).toInt().coerceAtLeast(1)
            val h = (decoded.height * scale).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(decoded, w, h, true)
        } else {
            decoded
        }
        return ByteArrayOutputStream().use { out ->
            val ok = resized.compress(Bitmap.CompressFormat.JPEG, 85, out)
            if (!ok) null else out.toByteArray()
        }
    }

    /** 在 IO 线程上计算已缓存的歌曲并写入 [cachedTracks]；配置不完整或没有歌曲时清空。 */
    private fun refreshCachedTrackMarks() {
        cachedTracksJob?.cancel()
        val snapshot = _uiState.value
        // Normalize the base URL so cache lookups use the same form as other cache keys.
        val config = snapshot.config.copy(baseUrl = normalizeBaseUrl(snapshot.config.baseUrl))
        val trackSnapshot = snapshot.tracks
        if (!config.isComplete || trackSnapshot.isEmpty()) {
            // With no usable config or no tracks, marks are cleared at once and no job runs.
            _uiState.update { it.copy(cachedTracks = emptySet()) }
            return
        }

        cachedTracksJob = viewModelScope.launch(Dispatchers.IO) {
            val cached = trackSnapshot
                .filter { track ->
                    val fromCache = cacheIndex(config).file(track).exists()
                    fromCache || repository.isTrackCached(config, track, null)
                }
                .mapTo(mutableSetOf()) { it.path }
            _uiState.update { current ->
                if (current.tracks == trackSnapshot) {
                    current.copy(cachedTracks = cached)
                } else {
                    current
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Playback restoration + playlist lookup + cleanup
    // ------------------------------------------------------------------

    private fun restorePlaybackIfNeeded() {
        // Restore runs at most once. Until a saved track, its library entry and a controller all
        // exist, it returns without setting the flag, so a later call can still restore.
        if (restoredPlayback || savedPlaybackState.trackPath.isBlank()) return
        val snapshot = _uiState.value
        val restoredTrack = trackByPath[savedPlaybackState.trackPath] ?: return
        val currentController = controller ?: return
        val restoredScreen = runCatching { AppScreen.valueOf(savedPlaybackState.screenName) }.getOrDefault(AppScreen.AllSongs)
        // Settings is never restored as the screen. It and unknown screen names fall back to
        // AllSongs.
        val cleanRestoredScreen = if (restoredScreen == AppScreen.Settings) AppScreen.AllSongs else restoredScreen
        val restoredPlaylist = findPlaylistByName(snapshot.playlists, savedPlaybackState.playlistName)
        val queue = if (restoredPlaylist != null) {
            tracksForPlaylist(snapshot.tracks, restoredPlaylist)
        } else {
            snapshot.tracks
        }
        setPlayMode(savedPlaybackState.playMode)
        _uiState.update {
            it.copy(
                screen = cleanRestoredScreen,
                selectedPlaylist = restoredPlaylist,
                playlistTracks = queue,
                currentTrack = restoredTrack,
                positionMs = savedPlaybackState.positionMs.coerceAtLeast(0L),
                playMode = savedPlaybackState.playMode,
                showingRestoredList = restoredPlaylist != null && cleanRestoredScreen != AppScreen.AllSongs,
                playerExpanded = savedPlaybackState.playerExpanded,
                lastBrowseScreen = cleanRestoredScreen,
                lastBrowsePlaylist = restoredPlaylist,
            )
        }
        applySearchNow()
        // Set the flag before launching playback, so a repeat call cannot start a second restore.
        restoredPlayback = true
        viewModelScope.launch {
            // Load the saved queue and position without starting sound.
            playWithCurrentEngine(currentController, snapshot.config, queue, restoredTrack, savedPlaybackState.positionMs.coerceAtLeast(0L), autoPlay = false)
            loadLyrics(restoredTrack)
        }
    }

    private fun findPlaylistByName(playlists: Playlists, name: String): PlaylistSummary? {
        if (name.isBlank()) return null
        // The fixed name maps to the whole library. A custom playlist wins over a system playlist
        // with the same name.
        if (name == "所有歌曲") return PlaylistSummary("所有歌曲", playlists.all)
        playlists.custom[name]?.let { return PlaylistSummary(name, it) }
        playlists.system[name]?.let { return PlaylistSummary(name, it) }
        return null
    }

    /** 歌单缺 songs 时直接用全库。先按规范化路径匹配，找不到再按歌曲名匹配。 */
    private fun tracksForPlaylist(tracks: List<Track>, playlist: PlaylistSummary): List<Track> {
        // An empty song list means the whole library.
        if (playlist.songs.isEmpty()) return tracks
        val byPath = tracks.associateBy { normalizeWebDavPath(it.path) }
        val byName = tracks.groupBy { it.name }
        val used = mutableSetOf<String>()
        // Songs matching neither by path nor by name are dropped. A name match is recorded in
        // used, so repeated names resolve to different tracks.
        return playlist.songs.mapNotNull { songPath ->
            byPath[normalizeWebDavPath(songPath)].takeIf { it != null && it.path !in used }
                ?: byName[songPath].orEmpty().firstOrNull { it.path !in used }?.also { used += it.path }
        }
    }

    private fun savePlaybackStateSoon(force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Non-forced saves are skipped, not deferred, within 3 s of the last one. force bypasses
        // this limit.
        if (!force && now - lastSavedAtMs < 3000L) return
        lastSavedAtMs = now
        saveStateJob?.cancel()
        saveStateJob = viewModelScope.launch {
            // The state is read after the delay, so the save reflects the latest changes.
            // Cancelling the earlier job means only the newest pending save writes.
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
        PlaybackActionBus.register(null)
        getApplication<Application>().unregisterReceiver(becomingNoisyReceiver)
        abandonVlcAudioFocus()
        VlcPlaybackNotification.cancel(getApplication())
        progressJob?.cancel()
        lyricJob?.cancel()
        lyricConfirmJob?.cancel()
        lyricSearchJob?.cancel()
        cachedTracksJob?.cancel()
        prefetchJob?.cancel()
        // Release the players only after all jobs that might use them are cancelled.
        vlcPlayerOrNull?.release()
        controller?.release()
        super.onCleared()
    }
}
