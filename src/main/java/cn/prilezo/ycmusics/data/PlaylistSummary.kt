/*
 * Named playlist whose songs are held as a list of strings.
 */
package cn.prilezo.ycmusics.data

data class PlaylistSummary(
    val name: String,
    val songs: List<String>,
)
