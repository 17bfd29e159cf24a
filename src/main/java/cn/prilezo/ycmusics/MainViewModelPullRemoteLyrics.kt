/*
 * Loads the server's LRC lyrics for a track and applies them only while the request is still
 * current. A request is current when lyricRequestId equals requestId and the current track path
 * matches. Progress messages and failures reach statusMessage under the same check, so a stale
 * request never overwrites newer state.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.LoadedLyrics
import cn.prilezo.ycmusics.data.Track

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

suspend fun MainViewModel.pullRemoteLyrics(track: Track, requestId: Long) {
    val path = track.path
    val loaded = runCatching {
        repository.pullRemoteLrcLyrics(_uiState.value.config, track) { message ->
            _uiState.update {
                if (isCurrentTrackRequest(requestId, path)) it.copy(statusMessage = message) else it
            }
        }
    }.getOrElse { error ->
        if (error is CancellationException) throw error
        _uiState.update {
            if (isCurrentTrackRequest(requestId, path)) it.copy(statusMessage = "拉取服务器歌词失败：${error.message}") else it
        }
        // On failure the result is an empty LoadedLyrics, which the check below treats as nothing
        // to apply, so the existing lyrics stay.
        LoadedLyrics()
    }
    _uiState.update { state ->
        if (isCurrentTrackRequest(requestId, path) && loaded.lines.isNotEmpty()) {
            // The caches are written inside the update lambda, which can run more than once on
            // contention; a repeat stores the same values.
            lyricCache.put(path, loaded.lines)
            rawLyricCache.put(path, loaded.rawLyrics)
            state.copy(
                lyrics = loaded.lines,
                rawLyrics = loaded.rawLyrics,
                lyricOffsetMs = 0L,
                currentLyricIndex = indexOfLastBeforeOrAt(loaded.lines, state.positionMs).coerceAtLeast(0),
                statusMessage = "已拉取服务器最新 LRC",
            )
        } else {
            state
        }
    }
}

private fun MainViewModel.isCurrentTrackRequest(requestId: Long, path: String): Boolean {
    // Both parts are needed: a newer request for the same track changes the id, and switching
    // tracks changes the path.
    return lyricRequestId == requestId && _uiState.value.currentTrack?.path == path
}
