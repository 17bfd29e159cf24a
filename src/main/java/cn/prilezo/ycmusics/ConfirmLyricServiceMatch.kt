/*
 * Saves lyrics the user accepted from a lyric service and shows them on screen. Every state write,
 * including status callbacks during saving, checks that requestId and the track path are still
 * current, so a track switch discards the result.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.LoadedLyrics
import cn.prilezo.ycmusics.data.Track
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

/** 用户确认歌词服务匹配结果后保存歌词，并在仍为当前曲目请求时更新歌词显示 */
internal suspend fun MainViewModel.confirmLyricServiceMatchBody(
    track: Track,
    dialog: LyricMatchDialogState,
    requestId: Long
) {
    val path = track.path

    // Reads live state on each call, so checks made after the save suspends see any track change
    // that happened meanwhile.
    fun isCurrentTrackRequest(trackPath: String): Boolean =
        lyricRequestId == requestId && _uiState.value.currentTrack?.path == trackPath

    val result = runCatching {
        repository.saveLyricServiceLyrics(
            config = _uiState.value.config,
            track = track,
            rawLyrics = dialog.rawLyrics,
            onStatus = { message ->
                _uiState.update { state ->
                    if (isCurrentTrackRequest(path)) {
                        state.copy(statusMessage = message)
                    } else {
                        state
                    }
                }
            }
        )
    }.onFailure { error ->
        if (error is CancellationException) throw error
        // Cancellation is rethrown rather than reported; other errors set a status message, and
        // result falls back to empty LoadedLyrics.
        _uiState.update { state ->
            if (isCurrentTrackRequest(path)) {
                state.copy(statusMessage = "歌词保存失败：${error.message}")
            } else {
                state
            }
        }
    }.getOrDefault(LoadedLyrics())

    _uiState.update { state ->
        if (!isCurrentTrackRequest(path)) return@update state
        // Only non-empty results are cached, but the display is replaced even with empty lines,
        // clearing shown lyrics after a failed save.
        if (result.lines.isNotEmpty()) {
            lyricCache[path] = result.lines
            rawLyricCache[path] = result.rawLyrics
        }
        state.copy(
            lyrics = result.lines,
            rawLyrics = result.rawLyrics,
            lyricOffsetMs = 0L,
            currentLyricIndex = indexOfLastBeforeOrAt(result.lines, state.positionMs)
                .coerceAtLeast(0)
        )
    }
}
