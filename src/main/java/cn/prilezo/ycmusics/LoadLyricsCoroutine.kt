/*
 * Loads a track's lyrics into the UI state in three stages: a reset with a preparing status,
 * per-step status from the repository, then the final lines. Each stage applies only while the
 * request is still current, so a superseded request changes nothing.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.LoadedLyrics
import cn.prilezo.ycmusics.data.Track

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.loadLyricsCoroutine(
    track: Track,
    forceRefresh: Boolean,
    requestId: Long,
) {
    val path = track.path
    _uiState.update {
        if (!isCurrentTrackRequest(requestId, path)) {
            it
        } else {
            it.copy(
                lyrics = emptyList(),
                rawLyrics = "",
                lyricOffsetMs = 0L,
                lyricStatus = if (forceRefresh) "准备重新匹配歌词..." else "准备加载歌词...",
                currentLyricIndex = 0,
            )
        }
    }
    // Whole seconds, or null while the duration is unknown (zero or less); for example, 215600 ms
    // becomes 215.
    val durationSeconds = _uiState.value.durationMs.takeIf { it > 0L }?.div(1000)
    val loaded = runCatching {
        repository.loadLyrics(
            config = _uiState.value.config,
            track = track,
            durationSeconds = durationSeconds,
            forceRefresh = forceRefresh,
        ) { stepStatus ->
            _uiState.update {
                if (!isCurrentTrackRequest(requestId, path)) {
                    it
                } else {
                    it.copy(lyricStatus = stepStatus)
                }
            }
        }
    }.getOrElse { error ->
        if (error is CancellationException) throw error
        _uiState.update {
            if (!isCurrentTrackRequest(requestId, path)) {
                it
            } else {
                it.copy(lyricStatus = "歌词加载失败：${error.message}")
            }
        }
        LoadedLyrics()
    }
    _uiState.update {
        if (!isCurrentTrackRequest(requestId, path)) {
            it
        } else {
            if (loaded.lines.isNotEmpty()) {
                // Only non-empty results are cached, so an empty or failed load is tried again
                // next time.
                lyricCache[path] = loaded.lines
                rawLyricCache[path] = loaded.rawLyrics
            }
            it.copy(
                lyrics = loaded.lines,
                rawLyrics = loaded.rawLyrics,
                lyricOffsetMs = 0L,
                currentLyricIndex = indexOfLastBeforeOrAt(loaded.lines, it.positionMs).coerceAtLeast(0),
            )
        }
    }
    // A forced rematch that finds nothing does not start another automatic sync.
    if (loaded.lines.isEmpty() && !forceRefresh) {
        maybeAutoSyncLyrics(track, durationSeconds)
    }
}

// True while this request is still the latest one and its track is still playing
private fun MainViewModel.isCurrentTrackRequest(requestId: Long, path: String): Boolean {
    return lyricRequestId == requestId && _uiState.value.currentTrack?.path == path
}
