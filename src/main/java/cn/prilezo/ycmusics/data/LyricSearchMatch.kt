/*
 * Holds a text snippet with its time position in milliseconds.
 */
package cn.prilezo.ycmusics.data

data class LyricSearchMatch(
    val snippet: String,
    val timeMs: Long
)
