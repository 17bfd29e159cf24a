package cn.prilezo.ycmusics

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.session.MediaController
import cn.prilezo.ycmusics.data.LyricLine
import cn.prilezo.ycmusics.data.MusicRepository
import cn.prilezo.ycmusics.data.parseLrc
import cn.prilezo.ycmusics.media.EmbeddedArt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = MusicRepository(application)
    private val _uiState = MutableStateFlow(AppUiState())
    private val lyricCache = LinkedHashMap<String, List<LyricLine>>()
    private val rawLyricCache = LinkedHashMap<String, String>()

    private var playbackEngine: PlaybackEngine = PlaybackEngine.Media3
    private var controller: MediaController? = null
    private var lastPushedLyricLine: String? = null
    private var lyricSeekTargetIndex: Int? = null
    /**
     * Wall-clock deadline for the seek lock. 0 means no lock.
     */
    private var lyricSeekLockUntilMs: Long = 0L

    private fun updateCurrentLyric(positionMs: Long) {
        val state = _uiState.value
        val percalculatedIndex = indexOfLastBeforeOrAt(state.lyrics, positionMs)
        val seekTarget = lyricSeekTargetIndex
        if (seekTarget != null) {
            val targetTimeMs = state.lyrics.getOrNull(seekTarget)?.timeMs
            // The seek lock holds only while it has not expired and playback is still behind the
            // target line. If it expires, or the computed line has caught up, the lock clears and
            // normal tracking resumes.
            if (targetTimeMs != null && System.currentTimeMillis() <= lyricSeekLockUntilMs && percalculatedIndex < seekTarget) {
                // Keep the seek target highlighted until playback actually reaches it
                if (positionMs < targetTimeMs && percalculatedIndex < seekTarget) {
                    if (state.currentLyricIndex != seekTarget) applyCurrentLyricIndex(seekTarget, state.lyrics)
                    return
                }
            } else {
                lyricSeekTargetIndex = null
                lyricSeekLockUntilMs = 0L
            }
        }
        if (percalculatedIndex != state.currentLyricIndex) applyCurrentLyricIndex(percalculatedIndex.coerceAtLeast(0), state.lyrics)
        else pushNowPlayingLyric(state.lyrics.getOrNull(state.currentLyricIndex)?.text.orEmpty())
    }

    private fun applyCurrentLyricIndex(index: Int, lyrics: List<LyricLine>) {
        val safeIndex = index.coerceAtLeast(0)
        _uiState.update { it.copy(currentLyricIndex = safeIndex) }
        pushNowPlayingLyric(lyrics.getOrNull(safeIndex)?.text.orEmpty())
    }

    private fun pushNowPlayingLyric(lyric: String) {
        val safeLyric = lyric.trim()
        // Nothing is sent when the trimmed line repeats the last one pushed. That memo is set
        // further down, only after a non-blank title is built, so a push that exits early is
        // retried on the next update.
        if (safeLyric == lastPushedLyricLine) return
        val activeController = controller ?: return
        if (playbackEngine != PlaybackEngine.Media3) return
        runCatching {
            val index = activeController.currentMediaItemIndex
            // A return inside runCatching leaves pushNowPlayingLyric itself, so an out-of-range
            // index ends the push quietly.
            if (index !in 0 until activeController.mediaItemCount) return
            val item = activeController.getMediaItemAt(index) ?: return
            val extras = item.mediaMetadata.extras
            val fileTitle = extras?.getString("cn.prilezo.ycmusics.songTitle").orEmpty()
            val artist = extras?.getString("cn.prilezo.ycmusics.artist")
                ?: item.mediaMetadata.artist?.toString().orEmpty()
            val nowPlayingTitle = nowPlayingTitle(fileTitle, safeLyric.ifBlank { null })
            if (nowPlayingTitle.isBlank()) return
            val nowPlayingArtist = nowPlayingArtist(fileTitle, artist, safeLyric.isNotBlank())
            lastPushedLyricLine = safeLyric
            // Skip replaceMediaItem when the item already shows this title and artist, so
            // unchanged metadata is not rewritten.
            if (item.mediaMetadata.title?.toString() == nowPlayingTitle && item.mediaMetadata.artist?.toString() == nowPlayingArtist) return
            val metadata = item.mediaMetadata.buildUpon()
                .setTitle(nowPlayingTitle)
                .setArtist(nowPlayingArtist)
                .build()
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
            val metadata = item.mediaMetadata.buildUpon()
                .setArtworkData(art.imageBytes, null)
                .build()
            activeController.replaceMediaItem(index, item.buildUpon().setMediaMetadata(metadata).build())
        }
    }

    fun adjustLyricOffset(deltaMs: Long) {
        val state = _uiState.value
        if (state.rawLyrics.isBlank() || state.lyrics.isEmpty()) return
        if (!hasLrcTimestamps(state.rawLyrics)) {
            _uiState.update { it.copy(statusMessage = "当前歌词没有时间轴，无法调整同步") }
            return
        }
        // The total offset stays within ±60 s. For example, 59_500 plus a delta of 1_000 gives
        // 60_000.
        val nextOffset = (state.lyricOffsetMs + deltaMs).coerceIn(-60_000L, 60_000L)
        // Reparse the raw text each time and apply the whole offset to it, so repeated adjustments
        // never stack on already shifted lines.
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
        // A zero offset has nothing to save.
        if (state.rawLyrics.isBlank() || offsetMs == 0L) return
        if (!hasLrcTimestamps(state.rawLyrics)) {
            _uiState.update { it.copy(statusMessage = "当前歌词没有时间轴，无法保存同步调整") }
            return
        }

        // The shifted text, track and config come from the state before launch. Later UI changes
        // do not affect what gets saved.
        val adjustedRaw = shiftLrcTimestamps(state.rawLyrics, offsetMs)
        viewModelScope.launch {
            // runCatching also catches coroutine cancellation. onFailure rethrows it, so
            // cancellation is not reported as a save failure.
            runCatching {
                repository.saveLyricServiceLyrics(
                    config = state.config,
                    track = track,
                    rawLyrics = adjustedRaw,
                    primaryStatus = "lyric_offset_adjusted",
                    onStatus = { message -> _uiState.update { it.copy(statusMessage = message) } }
                )
            }.onSuccess { loaded ->
                val adjustedLines = loaded.lines.ifEmpty { parseLrc(adjustedRaw) }
                // Both caches are keyed by track path and overwritten, so reopening this track
                // uses the saved timing.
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

}
