/*
 * Refreshes a track's lyrics in two stages. It first pulls LRC lyrics from the server through the
 * repository, and if those are missing or match what is already shown, it asks the lyric service
 * for an online match. Every state write goes through _uiState.update and is checked with
 * isCurrentTrackRequest, so a stale request only clears isRefreshingLyrics. A match is applied
 * right away and opens a LyricMatchDialogState that keeps the previous lyrics and offset, while no
 * match opens an empty dialog. Cancellation is rethrown, not reported.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.LoadedLyrics
import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.hasLrcTimestamps
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.refreshCurrentLyrics(
    track: Track,
    currentRawLyrics: String,
    requestId: Long
) {
    // runCatching also catches CancellationException, so the handler rethrows it to keep coroutine
    // cancellation working. Any other failure becomes an empty LoadedLyrics, which falls through
    // to online matching.
    val pulledLyrics = runCatching {
        repository.pullRemoteLrcLyrics(
            config = _uiState.value.config,
            track = track,
            onStatus = { message ->
                _uiState.update { state ->
                    if (isCurrentTrackRequest(requestId, track.path)) {
                        state.copy(statusMessage = message)
                    } else {
                        state
                    }
                }
            }
        )
    }.getOrElse { error ->
        if (error is CancellationException) throw error
        _uiState.update { state ->
            if (isCurrentTrackRequest(requestId, track.path)) {
                state.copy(statusMessage = "服务器 LRC 检查失败，继续在线匹配：${error.message}")
            } else {
                state
            }
        }
        LoadedLyrics()
    }
    // This is checked again after the suspending pull because the user may have switched track or
    // started a newer refresh meanwhile. A stale request only clears the refreshing flag and
    // leaves the lyrics alone.
    if (!isCurrentTrackRequest(requestId, track.path)) {
        _uiState.update { state -> state.copy(isRefreshingLyrics = false) }
        return
    }
    // Server lyrics are used only when they are non-empty and differ from the current raw text.
    // They are then cached by track path, the offset is reset to 0, and any negative line index is
    // clamped to 0, the first line.
    if (pulledLyrics.lines.isNotEmpty() && !sameLyrics(pulledLyrics.rawLyrics, currentRawLyrics)) {
        lyricCache.put(track.path, pulledLyrics.lines)
        rawLyricCache.put(track.path, pulledLyrics.rawLyrics)
        _uiState.update { state ->
            state.copy(
                lyrics = pulledLyrics.lines,
                rawLyrics = pulledLyrics.rawLyrics,
                currentLyricIndex = indexOfLastBeforeOrAt(pulledLyrics.lines, state.positionMs).coerceAtLeast(0),
                lyricOffsetMs = 0L,
                statusMessage = "已同步服务器 LRC；如仍不准确，可再次刷新进行在线匹配",
                isRefreshingLyrics = false
            )
        }
        return
    } else if (pulledLyrics.lines.isNotEmpty()) {
        _uiState.update { state ->
            if (isCurrentTrackRequest(requestId, track.path)) {
                state.copy(statusMessage = "服务器 LRC 与本地一致，继续在线匹配...")
            } else {
                state
            }
        }
    }

    // Integer division drops the remainder, so a durationMs of 215500 gives 215 seconds. A
    // duration of 0 or less becomes null, and null is passed as the duration.
    val fallbackDurationSeconds = _uiState.value.durationMs
        .takeIf { it > 0L }
        ?.div(1000L)
    // This uses the same cancellation rule as the server pull. On any other failure it reports the
    // error, clears the flag for the current request, and yields null.
    val result = runCatching {
        repository.previewLyricServiceMatch(
            config = _uiState.value.config,
            track = track,
            durationSeconds = fallbackDurationSeconds,
            onStatus = { message ->
                _uiState.update { state ->
                    if (isCurrentTrackRequest(requestId, track.path)) {
                        state.copy(statusMessage = message)
                    } else {
                        state
                    }
                }
            }
        )
    }.getOrElse { error ->
        if (error is CancellationException) throw error
        _uiState.update { state ->
            if (isCurrentTrackRequest(requestId, track.path)) {
                state.copy(
                    statusMessage = "歌词服务匹配失败：${error.message}",
                    isRefreshingLyrics = false
                )
            } else {
                state
            }
        }
        null
    }

    // A null result means the match call threw, so refreshing ends without opening a dialog.
    if (result == null) {
        _uiState.update { state ->
            if (isCurrentTrackRequest(requestId, track.path)) {
                state.copy(isRefreshingLyrics = false)
            } else {
                state
            }
        }
        return
    }

    if (result.matched && result.rawLyrics.isNotBlank()) {
        // The request is checked again because previewLyricServiceMatch suspended and the track
        // may have changed.
        if (!isCurrentTrackRequest(requestId, track.path)) {
            _uiState.update { state -> state.copy(isRefreshingLyrics = false) }
            return
        }
        val lines = parsePreviewLyrics(result.rawLyrics)
        // previousLyrics, previousRawLyrics and previousLyricOffsetMs are read from state, the
        // value before this copy, so they hold what was shown before the new lines. The status
        // tells timed LRC apart from plain text.
        _uiState.update { state ->
            state.copy(
                lyrics = lines,
                rawLyrics = result.rawLyrics,
                currentLyricIndex = indexOfLastBeforeOrAt(lines, state.positionMs).coerceAtLeast(0),
                lyricOffsetMs = 0L,
                lyricMatchDialog = LyricMatchDialogState(
                    trackPath = track.path,
                    originalArtistName = result.artist,
                    originalTrackName = result.title,
                    artistName = result.artist,
                    trackName = result.title,
                    album = result.album,
                    durationSeconds = result.durationSeconds,
                    source = result.source,
                    confidence = result.confidence,
                    lyricsType = result.lyricsType,
                    rawLyrics = result.rawLyrics,
                    lineCount = lines.size,
                    previousLyrics = state.lyrics,
                    previousRawLyrics = state.rawLyrics,
                    previousLyricOffsetMs = state.lyricOffsetMs
                ),
                statusMessage = if (result.rawLyrics.hasLrcTimestamps()) {
                    "已临时应用新歌词，确认后保存"
                } else {
                    "已匹配到纯文本歌词，无时间轴，确认后仅可浏览"
                },
                isRefreshingLyrics = false
            )
        }
        return
    }

    // With no usable match, an empty dialog opens over the lyrics shown. Blank result fields are
    // prefilled from the track so the user can adjust them and retry.
    _uiState.update { state ->
        state.copy(
            statusMessage = "未匹配到歌词，请调整信息后重试",
            isRefreshingLyrics = false,
            lyricMatchDialog = LyricMatchDialogState(
                trackPath = track.path,
                originalArtistName = result.artist.ifBlank { track.fallbackTrackArtist() },
                originalTrackName = result.title.ifBlank { track.fallbackTrackTitle() },
                artistName = result.artist.ifBlank { track.fallbackTrackArtist() },
                trackName = result.title.ifBlank { track.fallbackTrackTitle() },
                album = result.album.ifBlank { track.album },
                durationSeconds = result.durationSeconds ?: fallbackDurationSeconds,
                source = result.source,
                confidence = result.confidence,
                isEmpty = true,
                previousLyrics = state.lyrics,
                previousRawLyrics = state.rawLyrics,
                previousLyricOffsetMs = state.lyricOffsetMs
            )
        )
    }
}

// True while this request is still the latest one and its track is still playing.
private fun MainViewModel.isCurrentTrackRequest(requestId: Long, path: String): Boolean {
    return lyricRequestId == requestId && _uiState.value.currentTrack?.path == path
}
