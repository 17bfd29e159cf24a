/*
 * One lyric-service lookup outcome; all fields have defaults, so a bare instance reads as
 * unmatched with no lyrics.
 */
package cn.prilezo.ycmusics.data

data class LyricServiceResolveResult(
    val matched: Boolean = false,
    val artist: String = "",
    val title: String = "",
    val album: String = "",
    val durationSeconds: Long? = null,
    val source: String = "",
    val confidence: Double = 0.0,
    val perfectMatch: Boolean = false,
    val lyricsType: String = "",
    val rawLyrics: String = "",
)
