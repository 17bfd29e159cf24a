/*
 * Tries to fetch lyrics for a track automatically from the lyric service and keeps them only when
 * the result is a perfect match. Errors and null results end with just a log line, while an
 * imperfect match is recorded in lyricSyncStore as a negative mark for the track path. A saved
 * result clears that mark, fills both lyric caches, and updates the UI state only if the track is
 * still the current one.
 */
package cn.prilezo.ycmusics

import android.util.Log

import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.WebDavConfig
import cn.prilezo.ycmusics.data.isPerfectLyricResult

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.maybeAutoSyncLyrics(viewModel: MainViewModel, track: Track, config: WebDavConfig, durationSeconds: Long?) {
    val synced = runCatching {
        viewModel.repository.autoMatchLyricsByHints(config, track, durationSeconds)
    }.also {
        // runCatching also catches the cancellation exception, so this check stops the work after
        // a cancelled scope before any failure is logged or any mark is written.
        if (!isActive) return
    }.getOrElse { error ->
        Log.d("LyricSync", "auto sync failed (network/service), no mark path=${track.path} error=${error.message}")
        return
    } ?: run {
        Log.d("LyricSync", "auto sync returned null, no mark path=${track.path}")
        return
    }

    // Only a perfect match is saved; anything else is remembered as a miss for this track.
    if (!synced.isPerfectLyricResult()) {
        Log.d("LyricSync", "auto sync rejected path=${track.path} matched=${synced.matched} perfect=${synced.perfectMatch} confidence=${"%.2f".format(synced.confidence)}")
        viewModel.lyricSyncStore.writeNegative(track.path)
        return
    }

    // A failed save also writes no negative mark, and a cancellation is rethrown instead of being
    // logged.
    val saved = runCatching {
        viewModel.repository.saveLyricServiceLyrics(
            config = config,
            track = track,
            rawLyrics = synced.rawLyrics,
            source = "lyric_service_auto",
        )
    }.getOrElse { error ->
        if (error is CancellationException) throw error
        Log.d("LyricSync", "lyrics auto-save failed path=${track.path} error=${error.message}")
        return
    }

    Log.d("LyricSync", "lyrics auto-saved path=${track.path} source=${synced.source} confidence=${"%.2f".format(synced.confidence)}")
    // The negative mark is cleared before caching, so the store no longer flags this path as a
    // miss.
    viewModel.lyricSyncStore.clear(track.path)
    viewModel.lyricCache.put(track.path, saved.lines)
    viewModel.rawLyricCache.put(track.path, saved.rawLyrics)
    // The caches are filled even when playback has moved on, but state only changes for the same
    // path; the offset resets because the saved lyrics replace the old ones.
    viewModel._uiState.update { state ->
        if (state.currentTrack?.path == track.path) {
            state.copy(
                lyrics = saved.lines,
                rawLyrics = saved.rawLyrics,
                lyricOffsetMs = 0L,
                currentLyricIndex = indexOfLastBeforeOrAt(saved.lines, state.positionMs).coerceAtLeast(0),
                statusMessage = "已自动同步歌词",
            )
        } else {
            // Another track is playing, so the state is left unchanged.
            state
        }
    }
}
