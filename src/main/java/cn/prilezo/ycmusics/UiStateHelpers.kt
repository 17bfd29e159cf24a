/*
 * Gathers tuning constants and small pure helpers over the UI state, tracks and lyrics. These
 * cover which playlists can be edited or shown, cover bytes matched to a track, fallback titles
 * and artists, and lyric timing. The lyric helpers work both on time-sorted LyricLine lists and on
 * raw LRC text, and apply offsets the same way to each so the two stay in step.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.LyricLine
import cn.prilezo.ycmusics.data.PlaylistSection
import cn.prilezo.ycmusics.data.PlaylistSummary
import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.mineSections
import cn.prilezo.ycmusics.data.systemSections
import java.util.Locale

internal const val MEDIA3_MAX_AUTO_RETRY = 1

internal const val MEDIA3_AUTO_RETRY_DELAY_MS = 1_000L

internal const val MEDIA3_SEEK_ERROR_WINDOW_MS = 5_000L

private const val LYRIC_SYNC_LOG_TAG = "LyricSync"

private const val COVER_LOG_TAG = "CoverArt"

private const val LYRIC_MATCH_CONFIRM_SECONDS = 5

internal const val LYRIC_SEEK_LOCK_MS = 2_500L

internal const val MAX_PLAY_QUEUE_SIZE = 200

internal const val MAX_SIDE_CAR_BYTES = 3_000_000L

internal const val MAX_SIDE_CAR_PX = 800

internal const val MIN_SIDE_CAR_BYTES = 1024

internal const val PREFETCH_DELAY_AFTER_USER_SEEK_MS = 8_000L

internal const val PREFETCH_DELAY_MS = 5_000L

internal const val PREFETCH_TRACK_COUNT = 2

/**
 * Built-in playlist names: canManagePlaylist refuses these even when they also appear among the
 * custom playlists.
 */
private val protectedPlaylistNames = setOf("所有歌曲", "收藏", "最近播放")

internal fun LyricMatchDialogState.hasEditedIdentity(): Boolean {
    // Both sides are trimmed, so added or removed surrounding spaces alone do not count as an
    // edit.
    return artistName.trim() != originalArtistName.trim() ||
        trackName.trim() != originalTrackName.trim()
}

fun AppUiState.canManagePlaylist(playlist: PlaylistSummary): Boolean {
    return screen == AppScreen.Playlists &&
        playlist.name !in protectedPlaylistNames &&
        playlist.name in playlists.custom
}

fun AppUiState.playlistSections(): List<PlaylistSection> {
    return if (screen == AppScreen.SystemRecommendations) {
        playlists.systemSections()
    } else {
        playlists.mineSections()
    }
}

fun AppUiState.filteredPlaylistSections(): List<PlaylistSection> {
    val sections = playlistSections()
    // A blank query, or an open track list, returns every section unfiltered.
    if (searchQuery.isBlank() || showPlaylistTracks) {
        return sections
    }
    // Each section keeps only playlists whose names match case-insensitively, and a section left
    // with no matches is dropped entirely.
    return sections.mapNotNull { section ->
        val matched = section.playlists.filter { it.name.contains(searchQuery, ignoreCase = true) }
        matched.takeIf { it.isNotEmpty() }?.let { section.copy(playlists = it) }
    }
}

fun AppUiState.favoriteNames(): Set<String> {
    // If no custom playlist has that name, the result is an empty set.
    return playlists.custom["收藏"].orEmpty().toSet()
}

fun AppUiState.currentCoverBytes(track: Track?): ByteArray? {
    // Cover bytes count only when they were loaded for this track's path, so bytes left over from
    // another track give null.
    return if (track != null && coverArtTrackPath == track.path) coverArtBytes else null
}

internal fun fallbackTrackTitle(track: Track): String {
    // Falls back from title to displayTitle, then to the file name without its last extension, so
    // "a.b.mp3" gives "a.b".
    return track.title.ifBlank { track.displayTitle }.ifBlank {
        track.name.substringBeforeLast('.')
    }
}

internal fun fallbackTrackArtist(track: Track): String {
    return track.artist.ifBlank { track.displayArtist }
}

@JvmName("fallbackTrackTitleOf") internal fun Track.fallbackTrackTitle(): String = fallbackTrackTitle(this)

@JvmName("fallbackTrackArtistOf") internal fun Track.fallbackTrackArtist(): String = fallbackTrackArtist(this)

/**
 * Index of the last line starting at or before positionMs in time-sorted lines; -1 when every
 * line starts later.
 */
internal fun indexOfLastBeforeOrAt(lines: List<LyricLine>, positionMs: Long): Int =
    lines.indexOfLast { it.timeMs <= positionMs }

@JvmName("indexOfLastBeforeOrAtOf") internal fun List<LyricLine>.indexOfLastBeforeOrAt(positionMs: Long): Int = indexOfLastBeforeOrAt(this, positionMs)

/**
 * Every line moved by offsetMs (later when positive), never before 0.
 */
internal fun applyLyricOffset(lines: List<LyricLine>, offsetMs: Long): List<LyricLine> =
    lines.map { it.copy(timeMs = (it.timeMs + offsetMs).coerceAtLeast(0L)) }

/**
 * Seconds with sign and one decimal, e.g. 500 gives "+0.5s".
 */
internal fun formatLyricOffset(offsetMs: Long): String = String.format(Locale.US, "%+.1fs", offsetMs / 1000.0)

/**
 * Matches one- or two-digit minutes, two-digit seconds and an optional one- to three-digit
 * fraction, such as [1:05] or [01:05.12]. Other bracketed tags do not match.
 */
private val lrcTimestampRegex = Regex("\\[(\\d{1,2}):(\\d{2})(?:\\.(\\d{1,3}))?]")

/**
 * Moves every [mm:ss.xx] stamp of the LRC text by offsetMs, as applyLyricOffset moves the parsed
 * lines; other text and tags stay as they are.
 */
internal fun shiftLrcTimestamps(rawLyrics: String, offsetMs: Long): String =
    lrcTimestampRegex.replace(rawLyrics) { match ->
        val fraction = match.groupValues[3]
        // Scales the fraction to milliseconds by its digit count, so "5", "50" and "500" all give
        // 500, and a missing fraction gives 0.
        val fractionMs = (fraction.toLongOrNull() ?: 0L) * when (fraction.length) {
            1 -> 100L
            2 -> 10L
            else -> 1L
        }
        // For example, [01:02.5] with offset -3000 gives 62500 - 3000 = 59500 ms, written as
        // [00:59.500]. Any result below 0 is clamped to [00:00.000].
        val timeMs = ((match.groupValues[1].toLong() * 60 + match.groupValues[2].toLong()) * 1000 + fractionMs + offsetMs)
            .coerceAtLeast(0L)
        // The output always has two-digit minute and second fields and three fraction digits,
        // whatever precision the input had.
        String.format(Locale.US, "[%02d:%02d.%03d]", timeMs / 60_000, timeMs / 1000 % 60, timeMs % 1000)
    }
