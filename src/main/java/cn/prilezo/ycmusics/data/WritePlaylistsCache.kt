package cn.prilezo.ycmusics.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The returned Result reflects only the Room write; a failed file write is swallowed.
 */
internal suspend fun MusicRepository.savePlaylistsLocal(playlists: Playlists): Result<Unit> = withContext(Dispatchers.IO) {
    // A blank rawJson is rebuilt from the fields.
    val compatibleJson = playlists.rawJson.ifBlank { playlists.toCompatibleJson() }
    runCatching {
        playlistCacheFile.parentFile?.mkdirs()
        playlistCacheFile.writeText(compatibleJson)
    }
    // Oversized JSON is kept only in the cache file; the Room row gets an empty string.
    val cached = compatibleJson.takeIf { it.length <= ROOM_PLAYLIST_CACHE_MAX_CHARS }.orEmpty()
    runCatching {
        dao.savePlaylists(PlaylistEntity(rawJson = cached))
    }
}
