/*
 * Renames a custom playlist by trimmed name, saves the result locally and then syncs it to WebDAV.
 * It returns the playlists and whether the upload finished without throwing.
 */
package cn.prilezo.ycmusics.data

internal suspend fun MusicRepository.renameCustomPlaylist(
    oldName: String,
    newName: String,
    currentPlaylists: Playlists,
    config: WebDavConfig
): Pair<Playlists, Boolean> {
    val from = oldName.trim()
    val to = newName.trim()
    // Only the source name is checked against protectedCustomPlaylistNames, and rejected input
    // returns unchanged with false.
    if (
        from.isBlank() ||
        to.isBlank() ||
        from in protectedCustomPlaylistNames ||
        !currentPlaylists.custom.containsKey(from)
    ) {
        return currentPlaylists to false
    }

    val nextCustom = currentPlaylists.custom.toMutableMap().apply {
        val oldTracks = remove(from).orEmpty()
        // Merge into an existing playlist of the target name
        put(to, (this[to].orEmpty() + oldTracks).distinct())
    }
    val nextPlaylists = currentPlaylists.copy(custom = nextCustom, rawJson = "")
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
