package cn.prilezo.ycmusics

import android.app.Application
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.session.MediaController
import cn.prilezo.ycmusics.data.LyricLine
import cn.prilezo.ycmusics.data.LyricSyncStore
import cn.prilezo.ycmusics.data.PlayMode
import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.WebDavConfig
import cn.prilezo.ycmusics.data.parseLrc
import cn.prilezo.ycmusics.playback.prefetchPlaybackTracks
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val webDavClient = WebDavClient()

    private var playbackEngine: PlaybackEngine
    private val _uiState: MutableStateFlow<AppUiState>
    private val lyricSyncStore: LyricSyncStore

    private var controller: MediaController? = null
    private var lyricJob: Job? = null
    private var prefetchJob: Job? = null
    private var lyricConfirmJob: Job? = null
    private var lyricAutoSyncJob: Job? = null
    private var lyricRequestId: Long
    private var predictedShuffleTracks: List<Track>
    private val lyricCache: MutableMap<String, List<LyricLine>>
    private val rawLyricCache: MutableMap<String, String>

    /**
     * Restarts the Media3 player on the same track and position with a queue built for the current
     * mode. Nothing happens without a controller, under another engine, or when the current track
     * is not in the queue.
     */
    private fun rebuildMedia3QueueForCurrentMode() {
        val player = controller ?: return
        if (playbackEngine != PlaybackEngine.Media3) return
        val snapshot = _uiState.value
        val track = snapshot.currentTrack ?: return
        // The fallback order is the explicit queue, then the filtered list, then the full library.
        // predictedPrefetchTracks uses the same order, so both pick the same list.
        val queue = snapshot.queue.ifEmpty { snapshot.filteredTracks }.ifEmpty { snapshot.tracks }
        if (queue.isEmpty()) return
        val startIndex = queue.indexOfFirst { it.path == track.path }
        if (startIndex < 0) return
        // Position and play state are read before the launch, so the rebuilt window restores what
        // was showing when the rebuild was requested.
        val positionMs = snapshot.positionMs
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
        prefetchJob?.cancel()
        prefetchJob = null
    }

    /**
     * Debounces prefetching. Each call drops any pending run, so only the last request within the
     * delay actually fetches.
     */
    private fun schedulePlaybackPrefetch(delayMs: Long = 5_000L) {
        cancelPlaybackPrefetch()
        prefetchJob = viewModelScope.launch {
            delay(delayMs)
            runPlaybackPrefetchNow()
        }
    }

    private suspend fun runPlaybackPrefetchNow() {
        val snapshot = _uiState.value
        if (!snapshot.config.isComplete || snapshot.currentTrack == null) return
        if (playbackEngine != PlaybackEngine.Media3) return
        // The VLC tracks are filtered out before take(2), so fewer than two targets can remain.
        // With none left, no IO is started.
        val targets = predictedPrefetchTracks(snapshot)
            .filterNot { it.requiresVlcPlayback() }
            .take(2)
        if (targets.isEmpty()) return
        withContext(Dispatchers.IO) {
            prefetchPlaybackTracks(getApplication(), snapshot.config, targets)
        }
    }

    private fun predictedPrefetchTracks(snapshot: AppUiState): List<Track> {
        val currentPath = snapshot.currentTrack?.path ?: return emptyList()
        val queue = snapshot.queue.ifEmpty { snapshot.filteredTracks }.ifEmpty { snapshot.tracks }
        if (queue.isEmpty()) return emptyList()
        val currentIndex = queue.indexOfFirst { it.path == currentPath }
        if (currentIndex < 0) return emptyList()
        // At most two upcoming tracks. RepeatOne predicts nothing because the current track plays
        // again.
        return when (snapshot.playMode) {
            PlayMode.Sequence -> queue.drop(currentIndex + 1).take(2)
            // Wraps past the end. For a queue of 5 with the current index at 3, after is [4] and
            // before is [0, 1, 2], so the result is [4, 0].
            PlayMode.RepeatAll -> {
                val after = queue.drop(currentIndex + 1)
                val before = queue.take(currentIndex)
                (after + before).take(2)
            }
            PlayMode.Shuffle -> {
                // Keep earlier predictions that are still in the queue, then top up with random picks
                val prepared = predictedShuffleTracks.filter { track ->
                    track.path != currentPath && queue.any { it.path == track.path }
                }
                // Stored predictions are reused across calls, so repeated prefetch runs in shuffle
                // mode target the same tracks. Only the missing slots get new random picks.
                val needed = 2 - prepared.size
                val fills = if (needed > 0) {
                    queue.filter { it.path != currentPath && prepared.none { item -> item.path == it.path } }
                        .shuffled()
                        .take(needed)
                } else {
                    emptyList()
                }
                predictedShuffleTracks = (prepared + fills).take(2)
                predictedShuffleTracks
            }
            PlayMode.RepeatOne -> emptyList()
        }
    }

    /**
     * Keeps seeks at least 500 ms before the end when the duration is known. For example, with a
     * duration of 180000, a request of 200000 becomes 179500 and -20 becomes 0. A duration of 1000
     * or less, including 0, gets no upper bound.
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
        lyricJob?.cancel()
        if (forceRefresh) {
            lyricCache.remove(track.path)
            rawLyricCache.remove(track.path)
        }
        // Only non-empty lyrics are ever cached, so a track that loaded no lyrics is fetched again
        // next time.
        val cached = lyricCache[track.path]
        if (!forceRefresh && cached != null) {
            val cachedRaw = rawLyricCache[track.path].orEmpty()
            _uiState.update {
                if (it.currentTrack?.path == track.path) {
                    it.copy(
                        lyrics = cached,
                        rawLyrics = cachedRaw,
                        lyricOffsetMs = 0L,
                        lyricInfo = "已加载缓存歌词",
                        currentLyricIndex = cached.indexOfLastBeforeOrAt(it.positionMs).coerceAtLeast(0)
                    )
                } else {
                    it
                }
            }
            return
        }
        // Every load and manual match bumps this id. A result whose id is no longer current is
        // discarded, even if its job was not cancelled in time.
        lyricRequestId += 1
        val requestId = lyricRequestId
        lyricJob = viewModelScope.launch {
            // Each state update applies only while the same track is current. A track change
            // during loading leaves the state untouched.
            _uiState.update {
                if (it.currentTrack?.path == track.path) {
                    it.copy(
                        lyrics = emptyList(),
                        rawLyrics = "",
                        lyricsLoading = true,
                        lyricInfo = "正在读取歌词",
                        currentLyricIndex = 0,
                        lyricSourceMenuVisible = false,
                        lyricSourceSearching = false,
                        lyricSourceArtist = "",
                        lyricSourceTrack = track.title,
                        lyricSourceKeyword = "",
                        lyricSourceProviders = emptyList(),
                        lyricSourcePreviewText = "",
                        lyricSourcePreviewLoading = false,
                        lyricSourceError = "",
                        lyricSourceNotice = ""
                    )
                } else {
                    it
                }
            }
            val config = _uiState.value.config
            runCatching {
                withContext(Dispatchers.IO) {
                    loadTrackLyricsFor(
                        context = getApplication(),
                        webDavClient = webDavClient,
                        config = config,
                        track = track
                    )
                }
            }.onSuccess { loaded ->
                if (lyricRequestId != requestId) return@launch
                val lyrics = loaded.lyrics
                if (lyrics.isNotEmpty()) {
                    lyricCache[track.path] = lyrics
                    rawLyricCache[track.path] = loaded.raw
                }
                _uiState.update {
                    if (it.currentTrack?.path == track.path) {
                        val paused = !it.isPlaying
                        val autoSyncInfo = when (loaded.autoSyncStatus) {
                            LyricAutoSyncStatus.Listening -> "正在听歌识别歌词……"
                            LyricAutoSyncStatus.Failed -> "听歌识别失败，已使用原歌词"
                            LyricAutoSyncStatus.Applied,
                            LyricAutoSyncStatus.NotNeeded,
                            LyricAutoSyncStatus.NotTriggered -> ""
                        }
                        // The TXT notice is shown only when auto-sync is not busy. Otherwise the
                        // auto-sync message takes precedence.
                        val sourceInfo = if (loaded.isTxt && !loaded.autoSyncStatus.isBusy) {
                            "TXT 纯歌词，已开启自由滚动"
                        } else {
                            loaded.info
                        }
                        val displayInfo = autoSyncInfo.ifBlank { sourceInfo }
                        // When paused during a busy auto-sync, browse mode turns on with a
                        // 30-second auto-resume deadline.
                        val pausedBrowseInfo = if (paused && loaded.autoSyncStatus.isBusy) {
                            "暂停模式，歌词识别已取消，点歌词行开始播放"
                        } else {
                            displayInfo
                        }
                        it.copy(
                            lyrics = lyrics,
                            rawLyrics = loaded.raw,
                            lyricsLoading = false,
                            lyricInfo = pausedBrowseInfo,
                            currentLyricIndex = lyrics.indexOfLastBeforeOrAt(it.positionMs).coerceAtLeast(0),
                            lyricBrowseActive = pausedBrowseInfo.startsWith("暂停模式"),
                            lyricBrowseAutoResumeSeconds = 30,
                            lyricBrowseAutoResumeAtMs = if (pausedBrowseInfo.startsWith("暂停模式")) {
                                System.currentTimeMillis() + 30_000L
                            } else {
                                0L
                            }
                        )
                    } else {
                        it
                    }
                }
                // Runs even if the track is no longer current. The update inside checks the path
                // before touching the state.
                maybeAutoSyncLyrics(track, loaded.durationSeconds)
            }.onFailure { error ->
                if (lyricRequestId != requestId) return@launch
                _uiState.update {
                    if (it.currentTrack?.path == track.path) {
                        it.copy(
                            lyrics = emptyList(),
                            rawLyrics = "",
                            lyricsLoading = false,
                            lyricInfo = "加载歌词失败：${error.message ?: "请点右上角手动匹配搜索歌词"}",
                            currentLyricIndex = 0,
                            lyricSourceTrack = track.title
                        )
                    } else {
                        it
                    }
                }
            }
        }
    }

    /**
     * Starting a new auto-sync cancels the previous one, so at most one runs at a time. Tracks
     * carrying a negative mark are never auto-synced.
     */
    private fun maybeAutoSyncLyrics(track: Track, durationSeconds: Long?) {
        val config = _uiState.value.config
        if (!config.isComplete) return
        if (lyricSyncStore.hasNegativeMark(track.path)) {
            Log.d("LyricSync", "negative mark, skip auto sync path=${track.path}")
            return
        }
        lyricAutoSyncJob?.cancel()
        lyricAutoSyncJob = viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                autoSyncLyricsIntoPlaylistIfNeeded(
                    context = getApplication(),
                    webDavClient = webDavClient,
                    config = config,
                    track = track,
                    durationSeconds = durationSeconds
                )
            }.onSuccess { result ->
                if (!result.applied) return@onSuccess
                // The work runs on IO, so cache and state changes are moved to Main. The caches
                // are updated even when the track has changed since.
                withContext(Dispatchers.Main) {
                    rawLyricCache[track.path] = result.rawLyrics
                    lyricCache[track.path] = result.lyrics
                    _uiState.update { state ->
                        if (state.currentTrack?.path != track.path) return@update state
                        state.copy(
                            lyrics = result.lyrics,
                            rawLyrics = result.rawLyrics,
                            lyricBrowseActive = false,
                            lyricBrowseAutoResumeAtMs = 0L,
                            lyricInfo = "自动歌词同步识别成功，已写回歌词文件",
                            currentLyricIndex = result.lyrics.indexOfLastBeforeOrAt(state.positionMs).coerceAtLeast(0)
                        )
                    }
                    updatePinnedLyricWidgetState(getApplication())
                    updatePlayerWidgetState(getApplication(), _uiState.value.toPlaybackSnapshot())
                    Toast.makeText(getApplication(), "自动歌词同步识别成功，已写回歌词文件", Toast.LENGTH_SHORT).show()
                }
            }.onFailure { error ->
                if (error is CancellationException) return@onFailure
                withContext(Dispatchers.Main) {
                    val stillCurrent = _uiState.value.currentTrack?.path == track.path
                    if (stillCurrent) {
                        _uiState.update {
                            it.copy(
                                lyricInfo = "自动歌词同步识别失败，已使用原歌词"
                            )
                        }
                    } else {
                        // When the track is no longer current, the failure is only logged.
                        Log.w("LyricSync", "diagnosticInfo: ${error.diagnosticInfo()}", error)
                    }
                }
            }
        }
    }

    /**
     * Falls back to plain text when there are no LRC timestamps. Lines that are blank or start
     * with "[" are dropped. For example, "a\n[ti:x]\nb" gives a at 0 ms and b at 5000 ms.
     */
    private fun parsePreviewLyrics(rawLyrics: String): List<LyricLine> {
        val parsed = parseLrc(rawLyrics)
        if (parsed.isNotEmpty()) return parsed
        // Text without LRC timestamps: show each non-tag line, spaced five seconds apart
        return rawLyrics.lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() && !it.startsWith("[") }
            .mapIndexed { index, line -> LyricLine(index * 5000L, line) }
            .toList()
    }

    private fun startManualLyricMatch(trackPath: String, artistName: String, trackName: String) {
        val track = _uiState.value.currentTrack?.takeIf { it.path == trackPath }
        // If the track has changed, the match is abandoned and any pending confirmation is
        // cleared.
        if (track == null) {
            _uiState.update {
                it.copy(
                    lyricInfo = "歌曲已切换，已取消本次歌词刷新",
                    pendingLyricConfirm = null
                )
            }
            return
        }
        // Cancels the automatic load and any pending confirmation, then bumps the request id, so a
        // late automatic result cannot overwrite the manual match.
        lyricJob?.cancel()
        lyricConfirmJob?.cancel()
        _uiState.update {
            it.copy(
                pendingLyricConfirm = null
            )
        }
        lyricRequestId += 1
        val requestId = lyricRequestId
        lyricJob = viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    loadLyricsManuallyFromSources(
                        context = getApplication(),
                        webDavClient = webDavClient,
                        config = _uiState.value.config,
                        track = track,
                        artist = artistName,
                        keyword = trackName
                    )
                }
            }.onSuccess { loaded ->
                if (lyricRequestId != requestId) return@onSuccess
                // An empty result clears the displayed lyrics but leaves the caches as they were.
                if (loaded.lyrics.isNotEmpty()) {
                    lyricCache[track.path] = loaded.lyrics
                    rawLyricCache[track.path] = loaded.raw
                    _uiState.update {
                        if (it.currentTrack?.path == track.path) {
                            it.copy(
                                lyrics = loaded.lyrics,
                                rawLyrics = loaded.raw,
                                lyricsLoading = false,
                                lyricInfo = loaded.info,
                                currentLyricIndex = loaded.lyrics.indexOfLastBeforeOrAt(it.positionMs).coerceAtLeast(0)
                            )
                        } else {
                            it
                        }
                    }
                } else {
                    _uiState.update {
                        if (it.currentTrack?.path == track.path) {
                            it.copy(
                                lyrics = emptyList(),
                                rawLyrics = "",
                                lyricsLoading = false,
                                lyricInfo = loaded.info,
                                currentLyricIndex = 0
                            )
                        } else {
                            it
                        }
                    }
                }
            }.onFailure { error ->
                if (lyricRequestId != requestId) return@onFailure
                _uiState.update {
                    if (it.currentTrack?.path == track.path) {
                        it.copy(
                            lyrics = emptyList(),
                            rawLyrics = "",
                            lyricsLoading = false,
                            lyricInfo = "加载歌词失败：${error.message ?: "无歌词"}",
                            currentLyricIndex = 0
                        )
                    } else {
                        it
                    }
                }
            }
        }
    }

}
