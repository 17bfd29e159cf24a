package cn.prilezo.ycmusics.data

/**
 * Parsed lines with the raw text they came from; the defaults stand for "no lyrics".
 */
data class LoadedLyrics(
    val lines: List<LyricLine> = emptyList(),
    val rawLyrics: String = "",
    val source: String = "",
)
