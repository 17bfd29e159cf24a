/*
 * Bundles one playback's URL, credentials, TLS check flag, start offset and auto-play choice.
 */
package cn.prilezo.ycmusics.vlcplayer

internal data class PlaybackRequest(
    val url: String,
    val authorization: String,
    val username: String,
    val password: String,
    val verifySsl: Boolean,
    val startPositionMs: Long,
    val autoPlay: Boolean,
)
