/*
 * Holds one immutable snapshot of everything the app's screens show: the connection config, the
 * full and filtered track lists, playlists and the active library source, the playback queue with
 * progress and play mode, parsed and raw lyrics, pending dialog targets, cache limits and
 * cover-art bytes. It is a single data class whose defaults describe the start state, opening on
 * the settings screen with no tracks loaded. Being a data class, any field can be replaced through
 * the generated copy(), which leaves the rest as they were.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.LibrarySource
import cn.prilezo.ycmusics.data.LyricLine
import cn.prilezo.ycmusics.data.LyricSearchMatch
import cn.prilezo.ycmusics.data.PlayMode
import cn.prilezo.ycmusics.data.PlaylistSummary
import cn.prilezo.ycmusics.data.Playlists
import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.UpdateInfo
import cn.prilezo.ycmusics.data.WebDavConfig

/**
 * The default playbackCacheMaxBytes works out to 5 × 1024 × 1024 × 1024 = 5,368,709,120 bytes, and
 * the Long suffixes keep that product from overflowing Int. The generated equals and hashCode
 * compare the ByteArray fields coverArtBytes and onlineCoverPreviewBytes by reference, not by
 * content. So two states holding equal bytes in different arrays are unequal, and a new array
 * always counts as a change.
 */
data class AppUiState(
    val config: WebDavConfig = WebDavConfig(),
    val screen: AppScreen = AppScreen.Settings,
    val tracks: List<Track> = emptyList(),
    val filteredTracks: List<Track> = emptyList(),
    val playlists: Playlists = Playlists(),
    val selectedPlaylist: PlaylistSummary? = null,
    val librarySource: LibrarySource = LibrarySource.None,
    val queue: List<Track> = emptyList(),
    val currentTrack: Track? = null,
    val searchQuery: String = "",
    val isLoading: Boolean = false,
    val statusMessage: String? = null,
    val errorMessage: String? = null,
    val lyricSearchMatches: Map<String, LyricSearchMatch> = emptyMap(),
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val playMode: PlayMode = PlayMode.Sequence,
    val lyrics: List<LyricLine> = emptyList(),
    val rawLyrics: String = "",
    val lyricOffsetMs: Long = 0,
    val lyricStatus: String = "",
    val isRefreshingLyrics: Boolean = false,
    val currentLyricIndex: Int = 0,
    val showPlaylistTracks: Boolean = false,
    val playerExpanded: Boolean = false,
    val miniPlayerDismissed: Boolean = false,
    val playbackSourceScreen: AppScreen = AppScreen.AllSongs,
    val playbackSourcePlaylist: PlaylistSummary? = null,
    val addToPlaylistTrack: Track? = null,
    val renameTrackFile: Track? = null,
    val renameTrackFileName: String = "",
    val deleteTrackFile: Track? = null,
    val newPlaylistName: String = "",
    val renamePlaylistName: String? = null,
    val deletePlaylistName: String? = null,
    val lyricMatchDialog: LyricMatchDialogState? = null,
    val updateInfo: UpdateInfo? = null,
    val cachedTrackPaths: Set<String> = emptySet(),
    val scrollToCurrentRequest: Long = 0L,
    val playbackCacheMaxBytes: Long = 5L * 1024L * 1024L * 1024L,
    val loudnessNormalization: Boolean = true,
    val coverArtBytes: ByteArray? = null,
    val coverArtMimeType: String = "",
    val coverArtTrackPath: String = "",
    val onlineCoverPreviewBytes: ByteArray? = null,
    val onlineCoverPreviewSource: String = "",
    val onlineCoverPreviewTrackPath: String = "",
    val isSearchingOnlineCover: Boolean = false
)
