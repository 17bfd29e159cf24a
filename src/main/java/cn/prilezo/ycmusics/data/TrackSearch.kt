package cn.prilezo.ycmusics.data

import java.util.Locale

/**
 * The display title, else the tag title, else the file name without its extension.
 */
fun displaySongTitle(track: Track): String =
    track.displayTitle.ifBlank { track.title }.ifBlank { track.name.substringBeforeLast('.', track.name) }.trim()

@JvmName("displaySongTitleOf") fun Track.displaySongTitle(): String = displaySongTitle(this)

/**
 * Lower-cased name, path and tags of a track, one per line, so a search word never spans two
 * fields.
 */
fun buildTrackSearchHaystack(track: Track): String =
    listOf(
        track.name,
        normalizeWebDavPath(track.path),
        track.title,
        track.artist,
        track.album,
        track.displayTitle,
        track.displayArtist,
        track.pinyinInitial
    )
        .filter { it.isNotBlank() }
        .joinToString("\n")
        .lowercase(Locale.ROOT)

/**
 * Every word of the lower-cased query must occur in the haystack.
 */
fun trackHaystackMatches(haystack: String, normalizedQuery: String): Boolean =
    normalizedQuery.split(Regex("\\s+")).filter { it.isNotBlank() }.all { it in haystack }
