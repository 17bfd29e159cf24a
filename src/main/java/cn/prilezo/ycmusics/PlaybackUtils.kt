/*
 * Pure helpers for choosing how and what to play: extension checks route a Track to VLC,
 * playbackQueue picks the source list, and the rest derive neighbouring tracks, the window handed
 * to Media3, a clamped seek and prefetch targets. Tracks are matched by path, so the first track
 * with a given path counts.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.PlayMode
import cn.prilezo.ycmusics.data.Track

/**
 * Extensions are compared lowercased, and a path without a dot has an empty extension that matches
 * neither set.
 */
private val vlcPlaybackExtensions = setOf("ape", "wma")
private val vlcSeekFallbackExtensions = setOf("flac", "wav")

fun Track.requiresVlcPlayback(): Boolean {
    return path.substringAfterLast('.', "").lowercase() in vlcPlaybackExtensions
}

fun Track.canFallbackToVlcForSeek(): Boolean {
    return path.substringAfterLast('.', "").lowercase() in vlcSeekFallbackExtensions
}

fun AppUiState.playbackQueue(): List<Track> {
    return queue.ifEmpty { filteredTracks }.ifEmpty { tracks }
}

fun relativePlaybackTrack(
    queue: List<Track>,
    currentPath: String,
    step: Int,
    wrap: Boolean
): Track? {
    // Example with five tracks, current index 4 and step 1: wrapping gives floorMod(5, 5) = 0.
    // Clamping stays at 4, which equals the current index, so the result is null.
    val currentIndex = queue.indexOfFirst { it.path == currentPath }.takeIf { it >= 0 } ?: return null
    if (queue.isEmpty()) return null
    val targetIndex = if (wrap) {
        Math.floorMod(currentIndex + step, queue.size)
    } else {
        (currentIndex + step).coerceIn(0, queue.lastIndex)
    }
    val target = queue.getOrNull(targetIndex)
    return target.takeIf { targetIndex != currentIndex }
}

fun media3WindowQueue(
    queue: List<Track>,
    currentPath: String,
    playMode: PlayMode,
    maxSize: Int
): List<Track> {
    // An unknown path starts at index 0. With A to E and current C, RepeatAll gives C D E A B and
    // Sequence gives C D E, before take(maxSize).
    val currentIndex = queue.indexOfFirst { it.path == currentPath }.coerceAtLeast(0)
    return when (playMode) {
        PlayMode.Sequence, PlayMode.RepeatOne -> queue
            .drop(currentIndex)
            .take(maxSize)
        PlayMode.RepeatAll, PlayMode.Shuffle -> (queue.drop(currentIndex) + queue.take(currentIndex))
            .take(maxSize)
    }
}

fun coerceSeekPosition(positionMs: Long, durationMs: Long): Long {
    val safePositionMs = positionMs.coerceAtLeast(0L)
    // Durations of at most 1 s only clamp negatives. Otherwise the position stops 500 ms short of
    // the end, so 300000 on a 240000 ms track becomes 239500.
    if (durationMs <= 1_000L) return safePositionMs
    return safePositionMs.coerceAtMost(durationMs - 500L)
}

fun predictedPrefetchTracks(
    state: AppUiState,
    predictedShuffleTracks: List<Track>,
    count: Int
): Pair<List<Track>, List<Track>> {
    // Returns the tracks to prefetch paired with the shuffle prediction to keep. Only Shuffle
    // replaces the prediction.
    val currentPath = state.currentTrack?.path ?: return emptyList<Track>() to predictedShuffleTracks
    val queue = state.playbackQueue()
    if (queue.isEmpty()) return emptyList<Track>() to predictedShuffleTracks
    val currentIndex = queue.indexOfFirst { it.path == currentPath }.takeIf { it >= 0 }
        ?: return emptyList<Track>() to predictedShuffleTracks
    return when (state.playMode) {
        PlayMode.Sequence -> queue.drop(currentIndex + 1).take(count) to predictedShuffleTracks
        PlayMode.RepeatAll -> (queue.drop(currentIndex + 1) + queue.take(currentIndex))
            .take(count) to predictedShuffleTracks
        PlayMode.Shuffle -> {
            val queuePaths = queue.map { it.path }.toSet()
            val validPredicted = predictedShuffleTracks.filter {
                it.path != currentPath && it.path in queuePaths
            }
            val needed = count - validPredicted.size
            val fallback = if (needed > 0) {
                queue.filter { track ->
                    track.path != currentPath && validPredicted.none { it.path == track.path }
                }.shuffled().take(needed)
            } else {
                emptyList()
            }
            val tracks = (validPredicted + fallback).take(count)
            tracks to tracks
        }
        PlayMode.RepeatOne -> emptyList<Track>() to predictedShuffleTracks
    }
}
