package cn.prilezo.ycmusics

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.prilezo.ycmusics.data.Track

/**
 * The display title wins; otherwise title, then the file name without its extension.
 */
fun displayTrackTitle(track: Track): String =
    track.displayTitle.ifBlank { fallbackTrackTitle(track) }

fun displayTrackArtist(track: Track): String =
    track.displayArtist.ifBlank { fallbackTrackArtist(track) }

/**
 * Artist, album, quality and the cached mark, blank parts left out; blank when all are blank.
 */
fun displayTrackSubtitle(track: Track, isCached: Boolean): String =
    listOf(
        displayTrackArtist(track),
        track.album,
        track.qualityLabel,
        if (isCached) "已缓存" else "",
    ).filter { it.isNotBlank() }.joinToString(" · ")

/**
 * Wide enough for the digits of the index, in steps, so rows up to 99 share one width.
 */
fun sequenceColumnWidth(index: Int): Dp = when {
    index < 100 -> 22.dp
    index < 1000 -> 30.dp
    else -> 38.dp
}

/**
 * The part of the path around the first case-insensitive hit of query, with an ellipsis where
 * text is cut; the whole path when the query is not found.
 */
fun pathMatchSnippet(path: String, query: String): String {
    val start = path.indexOf(query, ignoreCase = true)
    if (start < 0) return path
    val from = (start - 12).coerceAtLeast(0)
    val to = (start + query.length + 12).coerceAtMost(path.length)
    return buildString {
        if (from > 0) append("…")
        append(path, from, to)
        if (to < path.length) append("…")
    }
}
