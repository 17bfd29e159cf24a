package cn.prilezo.ycmusics.data

/**
 * One lyric line and the time in milliseconds at which it starts.
 */
data class LyricLine(
    val timeMs: Long,
    val text: String
)
