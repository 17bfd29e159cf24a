/*
 * Looks up lyrics with the artist and title the user entered and shows any match as an unsaved
 * preview. The shown lyrics are cleared, the repository is called with the duration, and its
 * progress text goes into the status. Each state write first checks that this request is still
 * current, so a stale lookup changes nothing. A match fills the lyrics and a dialog from the
 * result. A miss leaves an empty-marked dialog with the entered values. Errors set a failure
 * status, and cancellation is rethrown.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.LyricServiceResolveResult
import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.hasLrcTimestamps

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.startManualLyricMatch(
    track: Track,
    requestId: Long,
    artistName: String,
    trackName: String,
    askingDialog: LyricMatchDialogState,
) {
    // Re-checked at every write: a newer requestId or a change of current track turns each later
    // update into a no-op.
    fun isCurrentTrackRequest(): Boolean {
        return lyricRequestId == requestId &&
            _uiState.value.currentTrack?.path == track.path
    }

    // Clears the lyrics, offset and line index before the lookup starts.
    _uiState.update { current ->
        if (!isCurrentTrackRequest()) {
            current
        } else {
            current.copy(
                lyrics = emptyList(),
                rawLyrics = "",
                lyricOffsetMs = 0L,
                lyricStatus = "正在按确认信息匹配歌词...",
                currentLyricIndex = 0,
            )
        }
    }

    // Whole seconds, truncated, or null when the duration is 0 or less: 245900 ms gives 245.
    val durationSeconds = _uiState.value.durationMs
        .takeIf { it > 0L }
        ?.div(1000L)

    // The progress callback writes each message into lyricStatus under the same currency check.
    val result = runCatching {
        repository.previewManualLyricServiceMatch(
            _uiState.value.config,
            track,
            artistName,
            trackName,
            durationSeconds,
            { progress ->
                _uiState.update { current ->
                    if (!isCurrentTrackRequest()) {
                        current
                    } else {
                        current.copy(lyricStatus = progress)
                    }
                }
            },
        )
    }.getOrElse { error ->
        if (error is CancellationException) {
            throw error
        }
        _uiState.update { current ->
            if (!isCurrentTrackRequest()) {
                current
            } else {
                current.copy(
                    lyricStatus = "歌词匹配失败：${error.message}",
                )
            }
        }
        // After a failure the lyrics stay cleared and nothing else is applied.
        return
    } ?: LyricServiceResolveResult()

    // A null result becomes a default result, and a match with blank lyrics counts as no match.
    if (result.matched && result.rawLyrics.isNotBlank()) {
        val previewLyrics = parsePreviewLyrics(result.rawLyrics)
        // The status tells whether the lyrics have LRC timestamps, and both kinds are applied as a
        // preview.
        val status = if (hasLrcTimestamps(result.rawLyrics)) {
            "已按手动信息临时应用新歌词，确认后保存"
        } else {
            "已按手动信息匹配到纯文本歌词，无时间轴"
        }
        // Both the original and the editable names come from the matched result, not from what the
        // user entered.
        _uiState.update { current ->
            if (!isCurrentTrackRequest()) {
                current
            } else {
                // The lyrics and offset shown before any match are carried over from the dialog
                // that asked for this one, because the lookup cleared them.
                val dialog = LyricMatchDialogState(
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
                    lineCount = previewLyrics.size,
                    previousLyrics = askingDialog.previousLyrics,
                    previousRawLyrics = askingDialog.previousRawLyrics,
                    previousLyricOffsetMs = askingDialog.previousLyricOffsetMs,
                )
                // The offset starts at 0, and the index is the last line at or before the current
                // position, clamped to 0 when the search gives a negative index.
                current.copy(
                    lyrics = previewLyrics,
                    rawLyrics = result.rawLyrics,
                    lyricOffsetMs = 0L,
                    lyricStatus = status,
                    currentLyricIndex = indexOfLastBeforeOrAt(
                        previewLyrics,
                        current.positionMs,
                    ).coerceAtLeast(0),
                    lyricMatchDialog = dialog,
                )
            }
        }
    } else {
        // The lyrics stay cleared from the start of the lookup, and only the dialog and status
        // change.
        _uiState.update { current ->
            if (!isCurrentTrackRequest()) {
                current
            } else {
                // No lyrics are applied. The dialog echoes the entered artist and title, is marked
                // empty and keeps the lyrics shown before any match.
                val previewDialog = LyricMatchDialogState(
                    trackPath = track.path,
                    originalArtistName = artistName,
                    originalTrackName = trackName,
                    artistName = artistName,
                    trackName = trackName,
                    album = track.album,
                    durationSeconds = durationSeconds,
                    source = result.source,
                    confidence = result.confidence,
                    isEmpty = true,
                    previousLyrics = askingDialog.previousLyrics,
                    previousRawLyrics = askingDialog.previousRawLyrics,
                    previousLyricOffsetMs = askingDialog.previousLyricOffsetMs,
                )
                // The dialog uses the truncated duration computed above and the track's own album.
                current.copy(
                    lyricMatchDialog = previewDialog,
                    lyricStatus = "按当前信息未匹配到歌词，请继续调整",
                )
            }
        }
    }
}
