/*
 * Removes a custom playlist by its trimmed name, saves the result locally and then pushes it to
 * WebDAV. The Boolean reports whether the upload completed without throwing.
 */
package cn.prilezo.ycmusics.data

internal suspend fun MusicRepository.deleteCustomPlaylist(
    name: String,
    currentPlaylists: Playlists,
    config: WebDavConfig
): Pair<Playlists, Boolean> {
    val playlistName = name.trim()
    // Blank, protected or unknown names return the input unchanged with false, and skip both the
    // local save and the upload.
    if (
        playlistName.isBlank() ||
        playlistName in protectedCustomPlaylistNames ||
        !currentPlaylists.custom.containsKey(playlistName)
    ) {
        return currentPlaylists to false
    }

    val nextCustom = currentPlaylists.custom.toMutableMap().apply {
        remove(playlistName)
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
