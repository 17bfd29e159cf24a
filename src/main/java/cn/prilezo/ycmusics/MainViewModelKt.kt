package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.PlaylistSection
import cn.prilezo.ycmusics.data.PlaylistSummary
import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.mineSections
import cn.prilezo.ycmusics.data.systemSections

private const val MEDIA3_MAX_AUTO_RETRY = 1

private const val MEDIA3_AUTO_RETRY_DELAY_MS = 1_000L

private const val MEDIA3_SEEK_ERROR_WINDOW_MS = 5_000L

private const val LYRIC_SYNC_LOG_TAG = "LyricSync"

private const val COVER_LOG_TAG = "CoverArt"

private const val LYRIC_MATCH_CONFIRM_SECONDS = 5

private const val LYRIC_SEEK_LOCK_MS = 2_500L

private const val MAX_PLAY_QUEUE_SIZE = 200

private const val MAX_SIDE_CAR_BYTES = 3_000_000L

private const val MAX_SIDE_CAR_PX = 800

private const val MIN_SIDE_CAR_BYTES = 1024

private const val PREFETCH_DELAY_AFTER_USER_SEEK_MS = 8_000L

private const val PREFETCH_DELAY_MS = 5_000L

private const val PREFETCH_TRACK_COUNT = 2

/**
 * canManagePlaylist refuses these names even when they also appear among the custom playlists.
 */
private val protectedPlaylistNames = setOf("所有歌曲", "收藏", "最近播放")

internal fun LyricMatchDialogState.hasEditedIdentity(): Boolean {
    // Both sides are trimmed, so whitespace-only edits don't count as a changed identity.
    return artistName.trim() != originalArtistName.trim() ||
        trackName.trim() != originalTrackName.trim()
}

fun AppUiState.canManagePlaylist(playlist: PlaylistSummary): Boolean {
    // Only custom playlists on the Playlists screen can be managed.
    return screen == AppScreen.Playlists &&
        playlist.name !in protectedPlaylistNames &&
        playlist.name in playlists.custom
}

fun AppUiState.playlistSections(): List<cn.prilezo.ycmusics.data.PlaylistSection> {
    return if (screen == AppScreen.SystemRecommendations) {
        systemSections(playlists)
    } else {
        mineSections(playlists)
    }
}

fun AppUiState.filteredPlaylistSections(): List<PlaylistSection> {
    val sections = playlistSections()
    // A blank query or an open track list returns every section unfiltered.
    if (searchQuery.isBlank() || showPlaylistTracks) {
        return sections
    }
    return sections.mapNotNull { section ->
        val matched = section.playlists.filter { it.name.contains(searchQuery, ignoreCase = true) }
        // Sections with no matching playlist are dropped entirely.
        matched.takeIf { it.isNotEmpty() }?.let { section.copy(playlists = it) }
    }
}

fun AppUiState.favoriteNames(): Set<String> {
    return playlists.custom["收藏"].orEmpty().toSet()
}

fun AppUiState.currentCoverBytes(track: Track?): ByteArray? {
    // Bytes are returned only when they were cached for this track's path, so another track's
    // cover is never shown.
    return if (track != null && coverArtTrackPath == track.path) coverArtBytes else null
}

internal fun fallbackTrackTitle(track: Track): String {
    // Falls back from title to display title, then to the file name without extension, e.g.
    // "song.mp3" gives "song".
    return track.title.ifBlank { track.displayTitle }.ifBlank {
        track.name.substringBeforeLast('.')
    }
}

internal fun fallbackTrackArtist(track: Track): String {
    return track.artist.ifBlank { track.displayArtist }
}
