/*
 * Adds or removes a track in the custom playlist named 收藏 and saves the result locally, then tries
 * to merge it into the WebDAV copy. The returned pair holds the new playlists with rawJson filled,
 * plus whether the upload succeeded; any exception during sync becomes false.
 */
package cn.prilezo.ycmusics.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MusicRepository.setFavorite(
    track: Track,
    currentPlaylists: Playlists,
    favorite: Boolean,
    config: WebDavConfig
): Pair<Playlists, Boolean> = withContext(Dispatchers.IO) {
    val trackPath = track.path.normalizeWebDavPath()
    val currentFavorites = currentPlaylists.custom["收藏"].orEmpty()
    val nextFavorites = if (favorite) {
        (currentFavorites + trackPath).distinct()
    } else {
        // Stored entries are normalized before comparison, so entries written in another path
        // spelling still match.
        currentFavorites.filterNot { it.normalizeWebDavPath() == trackPath }
    }
    val nextPlaylists = currentPlaylists.copy(
        custom = currentPlaylists.custom + ("收藏" to nextFavorites),
        rawJson = ""
    )
    savePlaylistsLocal(nextPlaylists.copy(rawJson = nextPlaylists.toCompatibleJson()))
    val normalizedConfig = config.copy(baseUrl = normalizeBaseUrl(config.baseUrl))
    val synced = runCatching {
        syncCustomPlaylistsToWebDav(normalizedConfig, nextPlaylists)
    }.getOrDefault(false)
    nextPlaylists.copy(rawJson = nextPlaylists.toCompatibleJson()) to synced
}
