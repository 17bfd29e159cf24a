/*
 * Pairs a track key with a lyric offset in milliseconds.
 */
package cn.prilezo.ycmusics.data

data class LyricOffsetEntity(
    val trackKey: String,
    val offsetMs: Long
)
