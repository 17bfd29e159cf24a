/*
 * Holds a track name, artist name and artwork URL for a cover lookup.
 */
package cn.prilezo.ycmusics.media

data class OnlineCoverCandidate(
    val trackName: String,
    val artistName: String,
    val artworkUrl: String,
    val trackNameS: String = "",
    val artistNameS: String = "",
)
