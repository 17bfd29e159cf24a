/*
 * Holds one reading of playing state, position and duration in milliseconds.
 */
package cn.prilezo.ycmusics.vlcplayer

data class VlcPlaybackSnapshot(
    val isPlaying: Boolean,
    val positionMs: Long,
    val durationMs: Long
)
