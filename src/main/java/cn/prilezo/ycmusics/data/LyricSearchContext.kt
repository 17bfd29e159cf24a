/*
 * Holds the artist, title, album and optional duration for one lyric lookup.
 */
package cn.prilezo.ycmusics.data

data class LyricSearchContext(
    val artistName: String,
    val trackName: String,
    val albumName: String,
    val durationSeconds: Long?
)
