/*
 * Titled group of playlist summaries, pairing a heading with its playlists.
 */
package cn.prilezo.ycmusics.data

data class PlaylistSection(val title: String, val playlists: List<PlaylistSummary>)
