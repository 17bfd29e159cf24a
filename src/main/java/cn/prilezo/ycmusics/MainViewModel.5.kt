package cn.prilezo.ycmusics

import android.annotation.SuppressLint
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaController
import cn.prilezo.ycmusics.data.PlayMode
import cn.prilezo.ycmusics.vlcplayer.VlcAudioPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the player UI state and sends every playback action to either the Media3 controller or the
 * VLC player, depending on playbackEngine.
 */
@UnstableApi
@SuppressLint("StaticFieldLeak")
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(AppUiState())
    private var controller: MediaController? = null
    private var vlcPlayerOrNull: VlcAudioPlayer? = null
    private var playbackEngine = PlaybackEngine.Media3
    /**
     * Wall-clock time of the last seek sent to the Media3 controller; 0 means no such seek has
     * been made.
     */
    private var lastMedia3SeekAtMs = 0L

    fun next(showSourcePlaylist: Boolean = false) {
        if (showSourcePlaylist) showPlaybackSourcePlaylist()
        val current = _uiState.value
        // RepeatOne restarts the current track instead of moving through the queue.
        if (current.playMode == PlayMode.RepeatOne) {
            seekTo(0)
            if (playbackEngine == PlaybackEngine.Vlc) {
                viewModelScope.launch(Dispatchers.IO) {
                    // VLC needs audio focus before resuming; without it the track stays paused and
                    // the user gets a message.
                    if (!requestVlcAudioFocus()) {
                        _uiState.update { it.copy(message = "无法获取音频焦点，暂不能播放") }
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
        // Only next() treats Shuffle specially; previous() still steps back in queue order.
        if (current.playMode == PlayMode.Shuffle) {
            playRandomFromCurrentQueue()
        } else {
            // A step of +1 wraps past the end of the queue only in RepeatAll.
            playRelativeFromCurrentQueue(1, current.playMode == PlayMode.RepeatAll)
        }
    }

    fun previous(showSourcePlaylist: Boolean = false) {
        if (showSourcePlaylist) showPlaybackSourcePlaylist()
        val current = _uiState.value
        if (current.playMode == PlayMode.RepeatOne) {
            seekTo(0)
            if (playbackEngine == PlaybackEngine.Vlc) {
                viewModelScope.launch(Dispatchers.IO) {
                    if (!requestVlcAudioFocus()) {
                        _uiState.update { it.copy(message = "无法获取音频焦点，暂不能播放") }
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
        playRelativeFromCurrentQueue(-1, current.playMode == PlayMode.RepeatAll)
    }

    fun seekTo(positionMs: Long) {
        // A plain seek ends any lyric lock, so time-based lyric tracking takes over again.
        lyricSeekTargetIndex = null
        lyricSeekLockUntilMs = 0L
        seekToInternal(positionMs, forcedLyricIndex = null)
    }

    fun seekToLyric(index: Int) {
        val line = _uiState.value.lyrics.getOrNull(index) ?: return
        lyricSeekTargetIndex = index
        // Keep the tapped lyric line selected while the player catches up with the seek.
        lyricSeekLockUntilMs = System.currentTimeMillis() + 2500L
        seekToInternal(line.timeMs, forcedLyricIndex = index)
    }

    private fun seekToInternal(positionMs: Long, forcedLyricIndex: Int?) {
        // Prefetch is cancelled first and rescheduled 8 s out at the end, but the fallback and
        // unsupported paths return early without rescheduling.
        cancelPlaybackPrefetch()
        val target = coerceSeekPosition(positionMs)
        val current = _uiState.value
        DiagLogger.log(
            getApplication(),
            "Seek",
            "request target=$target forcedLyric=$forcedLyricIndex engine=$playbackEngine track=${current.currentTrack?.path} position=${current.positionMs} duration=${current.durationMs}"
        )
        if (playbackEngine == PlaybackEngine.Vlc) {
            // The UI position is set before the IO seek runs, so the slider does not jump back
            // while VLC catches up.
            updateSeekPositionImmediately(target, forcedLyricIndex)
            viewModelScope.launch(Dispatchers.IO) {
                vlcPlayerOrNull?.seekTo(target)
                DiagLogger.log(getApplication(), "Seek", "vlcSeekDone target=$target snapshot=${vlcPlayerOrNull?.positionMs}")
                syncVlcPlayer()
            }
        } else {
            // The controller is copied to a local so the whole seek uses one instance. If it is
            // null, nothing is seeked and only prefetch is rescheduled.
            val currentController = controller
            if (currentController != null) {
                val canSeek = currentController.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
                DiagLogger.log(
                    getApplication(),
                    "Seek",
                    "media3Seek canSeek=$canSeek target=$target current=${currentController.currentPosition} duration=${currentController.duration} buffered=${currentController.bufferedPosition} state=${currentController.playbackState}"
                )
                // The source cannot seek here. Supported tracks switch to VLC at the target;
                // others get a message and keep their position.
                if (!canSeek) {
                    val track = current.currentTrack
                    if (track != null && canFallbackToVlcForSeek(track)) {
                        DiagLogger.log(getApplication(), "Seek", "media3SeekFallbackToVlc target=$target track=${track.path}")
                        updateSeekPositionImmediately(target, forcedLyricIndex)
                        viewModelScope.launch {
                            fallbackSeekToVlc(
                                controller = currentController,
                                track = track,
                                positionMs = target
                            )
                        }
                        return
                    }
                    DiagLogger.log(getApplication(), "Seek", "media3SeekUnsupportedNoFallback target=$target track=${track?.path}")
                    _uiState.update { it.copy(message = "当前歌曲暂不支持拖动进度") }
                    return
                }
                updateSeekPositionImmediately(target, forcedLyricIndex)
                // The time is recorded before seekTo, so it is already set when the controller
                // reports the new position.
                lastMedia3SeekAtMs = System.currentTimeMillis()
                currentController.seekTo(target)
            }
        }
        schedulePlaybackPrefetch(8000L)
    }

    private fun updateSeekPositionImmediately(target: Long, forcedLyricIndex: Int?) {
        _uiState.update {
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
        // With a forced index, the time-based lookup is skipped so the tapped line stays selected.
        if (forcedLyricIndex == null) updateCurrentLyric(target)
        savePlaybackStateSoon(force = true)
    }

    private var lyricSeekTargetIndex: Int? = null
    private var lyricSeekLockUntilMs: Long = 0L

    fun refreshCurrentLyrics() {
        // Only one refresh runs at a time; repeated taps are ignored until isRefreshingLyrics
        // clears.
        if (_uiState.value.isRefreshingLyrics) return
        val track = _uiState.value.currentTrack ?: return
        // Read before launching so the comparisons below use the lyrics shown when the refresh
        // started.
        val currentRawLyrics = _uiState.value.rawLyrics
        lyricConfirmJob?.cancel()
        lyricJob?.cancel()
        _uiState.update {
            it.copy(
                lyricsStatus = "正在检查服务器 LRC...",
                isRefreshingLyrics = true,
                lyricMatchDialog = null
            )
        }
        // Every new request bumps the id, and older jobs drop their results at the checks below.
        val requestId = ++lyricRequestId
        lyricJob = viewModelScope.launch {
            runCatching {
                val lyricSourceId = offlineLyricSourceId(track)
                // Server lyrics are only tried for server tracks that have a lyric path. A missing
                // source throws and ends in onFailure.
                val serverLyrics = if (track.lyricPath != null && track.sourceId.startsWith("server:")) {
                    sourceRepository.loadServerLyric(
                        source = musicSources.firstOrNull { it.id == track.sourceId }
                            ?: error("找不到 LRC 所在服务器"),
                        path = track.lyricPath
                    )
                } else {
                    offlineLyricDir
                        .list { repoPaths ->
                            repoPaths.loadOfflineLyric(
                                dir = offlineLyricDir,
                                lyricSourceId = lyricSourceId,
                                track = track
                            )
                        }.getOrNull()
                        ?.takeIf { !it.isNullOrBlank() }
                }
                // Embedded or local lyrics are only read when no non-blank server or offline lyric
                // was found.
                val localLyrics = if (serverLyrics.isNullOrBlank()) {
                    track.embeddedLyrics?.takeIf { it.isNotBlank() }
                        ?: read {
                            getApplication<Application>().contentResolver.resolveWithAs(
                                path = track.path,
                                id = null,
                                collection = track.mediaStoreCollection,
                                sourceId = track.sourceId
                            ).loadEmbeddedLyric(getApplication(), track.path, track.sourceId)
                        }.getOrNull()?.takeIf { it.isNotBlank() }
                } else {
                    null
                }
                val resolvedLyrics = serverLyrics ?: localLyrics
                if (!resolvedLyrics.isNullOrBlank()) {
                    // Text equal to what is shown just clears the status, with no confirmation
                    // dialog.
                    if (sameLyrics(resolvedLyrics, currentRawLyrics)) {
                        _uiState.update {
                            it.copy(
                                lyricsStatus = null,
                                lyricRefreshMode = 0,
                                isRefreshingLyrics = false
                            )
                        }
                        return@launch
                    }
                    return@launch showAutoServerLyricConfirmation(track, resolvedLyrics, requestId)
                }
                _uiState.update {
                    it.copy(
                        lyricsStatus = "暂无 LRC，正在尝试自动匹配网络歌词...",
                        lyricRefreshMode = 0,
                        isRefreshingLyrics = true
                    )
                }
                val candidates = LyricsRepository.search(
                    title = track.lyricSearchTitle,
                    album = null,
                    artist = track.lyricSearchArtist,
                    durationMs = track.durationMs,
                    sourceUrl = track.lyricSongInfoUrl,
                    galaxyBaseUrl = settings.galaxyLyricsBaseUrl
                )
                val best = bestLyricCandidate(candidates)
                if (best == null) {
                    if (requestId != lyricRequestId) return@launch
                    showNoAutoLyricCandidate(
                        track = track,
                        candidates = candidates.take(6),
                        currentRawLyrics = currentRawLyrics,
                        requestId = requestId
                    )
                    return@launch
                }
                if (requestId != lyricRequestId) return@launch
                _uiState.update {
                    it.copy(
                        lyricsStatus = "本地没有 LRC，列表中没有 LRC，搜索歌名匹配..."
                    )
                }
                val lyrics = LyricsRepository.downloadLyrics(best.copy(preview = ""))
                if (requestId != lyricRequestId) return@launch
                if (sameLyrics(lyrics, currentRawLyrics)) {
                    _uiState.update {
                        it.copy(
                            lyricsStatus = null,
                            lyricRefreshMode = 0,
                            isRefreshingLyrics = false
                        )
                    }
                    return@launch
                }
                showAutoLyricConfirmation(track, best, lyrics, requestId)
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        lyricsStatus = "匹配失败：${error.message}",
                        lyricRefreshMode = 0,
                        isRefreshingLyrics = false
                    )
                }
            }
        }
    }

    /**
     * Lyrics are compared after line-ending and edge-whitespace normalisation.
     */
    private fun sameLyrics(left: String, right: String): Boolean =
        left.normalizeLyricsForCompare() == right.normalizeLyricsForCompare()

    private fun String.normalizeLyricsForCompare(): String =
        replace("\r\n", "\n")
            .replace('\r', '\n')
            .trim()

    private var lyricJob: Job? = null
    private var lyricConfirmJob: Job? = null
    private var lyricRequestId = 0L

    /**
     * Replaces the lyrics straight from the server file without a dialog. It silently does nothing
     * when the source or lyric path is missing.
     */
    fun pullRemoteLyrics() {
        val track = _uiState.value.currentTrack ?: return
        lyricJob?.cancel()
        // Bumping the id also makes an in-flight refreshCurrentLyrics drop its result at its next
        // check.
        val requestId = ++lyricRequestId
        lyricJob = viewModelScope.launch {
            runCatching {
                val source = musicSources.firstOrNull { it.id == track.sourceId } ?: return@launch
                val lyricPath = track.lyricPath ?: return@launch
                val lyrics = sourceRepository.loadServerLyric(source = source, path = lyricPath)
                if (requestId != lyricRequestId) return@launch
                _uiState.update {
                    it.copy(
                        rawLyrics = lyrics,
                        lyrics = LyricsParser.parse(lyrics),
                        lyricsStatus = null
                    )
                }
            }.onFailure { error ->
                if (requestId != lyricRequestId) return@launch
                _uiState.update { it.copy(lyricsStatus = "拉取失败：${error.message}") }
            }
        }
    }

    fun editLyricMatchInfo() {
        // Stops the pending confirmation job while the user edits the match info.
        lyricConfirmJob?.cancel()
        _uiState.update { state ->
            val dialog = state.lyricMatchDialog
            if (dialog != null) {
                // Editing starts from the first candidate; without an open dialog the state is
                // left unchanged.
                state.copy(lyricMatchDialog = dialog.copy(selectedIndex = 0, isEditing = true))
            } else {
                state
            }
        }
    }

    fun updateLyricMatchArtist(value: String) {
        // Ignored when no match dialog is open.
        _uiState.update { state ->
            val dialog = state.lyricMatchDialog
            if (dialog != null) {
                state.copy(lyricMatchDialog = dialog.copy(artist = value))
            } else {
                state
            }
        }
    }

}
