/*
 * Moves a track's normalized path to the front of the 最近播放 custom playlist and caps it at
 * MAX_RECENT_TRACKS. It then saves the result locally and tries a WebDAV upload, returning the
 * upload outcome.
 */
package cn.prilezo.ycmusics.data

internal suspend fun MusicRepository.addRecentTrack(
    track: Track,
    currentPlaylists: Playlists,
    config: WebDavConfig
): Pair<Playlists, Boolean> {
    val path = normalizeWebDavPath(track.path)
    val old = currentPlaylists.custom["最近播放"].orEmpty()
    // Paths are compared after normalization, so a replayed track moves to the front instead of
    // appearing twice: [b, a] plus a gives [a, b].
    val next = listOf(path) + old.filter { normalizeWebDavPath(it) != path }
    val nextPlaylists = currentPlaylists.copy(
        custom = currentPlaylists.custom + ("最近播放" to next.take(MAX_RECENT_TRACKS)),
        rawJson = ""
    )
    savePlaylistsLocal(nextPlaylists.copy(rawJson = nextPlaylists.toCompatibleJson()))

    val normalizedConfig = config.copy(baseUrl = normalizeBaseUrl(config.baseUrl))
    val uploaded = try {
        syncCustomPlaylistsToWebDav(normalizedConfig, nextPlaylists)
    } catch (_: Throwable) {
        false
    }
    val syncedPlaylists = nextPlaylists.copy(rawJson = nextPlaylists.toCompatibleJson())
    return syncedPlaylists to uploaded
}
