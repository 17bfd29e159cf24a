/*
 * Appends a track's normalized path to a named custom playlist, creating the playlist if it is
 * absent. It saves the result locally, then uploads to WebDAV and reports whether the upload
 * finished without throwing.
 */
package cn.prilezo.ycmusics.data

internal suspend fun MusicRepository.addTrackToCustomPlaylist(
    playlistName: String,
    currentPlaylists: Playlists,
    track: Track,
    config: WebDavConfig
): Pair<Playlists, Boolean> {
    val name = playlistName.trim()
    if (name.isBlank()) return currentPlaylists to false
    // distinct() keeps the first occurrence, so re-adding a track that is already present leaves
    // the order unchanged.
    val nextList = ((currentPlaylists.custom[name] ?: emptyList()) + normalizeWebDavPath(track.path)).distinct()
    val nextPlaylists = currentPlaylists.copy(
        custom = currentPlaylists.custom + (name to nextList),
        rawJson = ""
    )
        .let { it.copy(rawJson = it.toCompatibleJson()) }
    savePlaylistsLocal(nextPlaylists)

    val uploaded = try {
        val normalizedConfig = config.copy(baseUrl = normalizeBaseUrl(config.baseUrl))
        syncCustomPlaylistsToWebDav(normalizedConfig, nextPlaylists)
        true
    } catch (_: Throwable) {
        false
    }
    return nextPlaylists to uploaded
}
