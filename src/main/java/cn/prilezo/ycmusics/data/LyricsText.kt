package cn.prilezo.ycmusics.data

fun hasLrcTimestamps(text: String): Boolean = parseLrc(text).isNotEmpty()

@JvmName("hasLrcTimestampsOf") fun String.hasLrcTimestamps(): Boolean = hasLrcTimestamps(this)

/**
 * Timed lines when the text has LRC timestamps; otherwise each line that is neither blank nor a
 * tag, five seconds apart, as the lyric preview shows plain text.
 */
fun String.parseLyricsText(): List<LyricLine> {
    val timed = parseLrc(this)
    if (timed.isNotEmpty()) return timed
    return lineSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() && !it.startsWith("[") }
        .mapIndexed { index, line -> LyricLine(index * 5000L, line) }
        .toList()
}

/**
 * Text that yields at least one line with words, timed or plain. Null and blank text are invalid.
 */
fun String?.isValidLyricsText(): Boolean =
    !isNullOrBlank() && parseLyricsText().any { it.text.isNotBlank() }

/**
 * The first line holding the keyword (case ignored), as snippet with its start time; null when no
 * line holds it.
 */
fun lyricSearchMatch(rawLyrics: String, keyword: String): LyricSearchMatch? =
    rawLyrics.parseLyricsText()
        .firstOrNull { it.text.contains(keyword, ignoreCase = true) }
        ?.let { LyricSearchMatch(snippet = it.text, timeMs = it.timeMs) }

/**
 * Only a matched, perfect result with timed lyrics may be saved without asking the user.
 */
fun LyricServiceResolveResult.isPerfectLyricResult(): Boolean =
    matched && perfectMatch && hasLrcTimestamps(rawLyrics)
