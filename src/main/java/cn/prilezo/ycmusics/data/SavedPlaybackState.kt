/*
 * Holds a snapshot of playback state as an immutable value; every field has a default, so
 * SavedPlaybackState() can be built with no arguments.
 */
package cn.prilezo.ycmusics.data

data class SavedPlaybackState(
    val trackPath: String = "",
    val positionMs: Long = 0L,
    val playMode: PlayMode = PlayMode.Sequence,
    val screenName: String = "",
    val playlistName: String = "",
    val playerExpanded: Boolean = false
)
