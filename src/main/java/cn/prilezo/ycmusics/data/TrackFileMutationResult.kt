/*
 * Groups a track list, the playlists and one optional updated track.
 */
package cn.prilezo.ycmusics.data

data class TrackFileMutationResult(
    val tracks: List<Track>,
    val playlists: Playlists,
    val updatedTrack: Track?,
)
