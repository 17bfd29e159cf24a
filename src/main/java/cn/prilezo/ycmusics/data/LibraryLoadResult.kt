package cn.prilezo.ycmusics.data

/**
 * Tracks and playlists of one library load, with where they came from.
 */
data class LibraryLoadResult(
    val source: LibrarySource,
    val tracks: List<Track>,
    val playlists: Playlists,
)
