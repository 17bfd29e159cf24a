package cn.prilezo.ycmusics.data

/**
 * The lists the app keeps itself; they can be neither renamed nor deleted.
 */
val protectedCustomPlaylistNames = setOf("所有歌曲", "收藏", "最近播放")

/**
 * Adds the app's own lists (收藏, 最近播放) when missing, ahead of the others. Existing lists keep
 * their songs.
 */
fun Map<String, List<String>>.ensureRuntimeCustomPlaylists(): Map<String, List<String>> =
    linkedMapOf<String, List<String>>("收藏" to emptyList(), "最近播放" to emptyList()) + this

/**
 * What a user's playlist file holds before anything was saved: the app's own empty lists.
 */
fun defaultUserPlaylists(): Playlists =
    Playlists(custom = emptyMap<String, List<String>>().ensureRuntimeCustomPlaylists())

/**
 * Maps every entry (file name or path) to the path of a track in [tracks], see TrackKeyResolver.
 */
fun Playlists.resolveTrackKeys(tracks: List<Track>): Playlists {
    val resolver = TrackKeyResolver(tracks)
    return copy(
        all = resolver.resolveSongKeys(all),
        system = system.mapValues { resolver.resolveSongKeys(it.value) },
        custom = custom.mapValues { resolver.resolveSongKeys(it.value) },
        rawJson = ""
    )
}

/**
 * The playlists the app shows: the system lists of the shared file (or of [fallbackSystemPlaylists]
 * when there is none) and the user's own lists, with the app's lists always present.
 */
fun mergeRuntimePlaylists(
    systemPlaylists: Playlists?,
    userPlaylists: Playlists,
    fallbackSystemPlaylists: Playlists?,
): Playlists =
    Playlists(
        all = systemPlaylists?.all.orEmpty(),
        system = (systemPlaylists ?: fallbackSystemPlaylists)?.system.orEmpty(),
        custom = userPlaylists.custom.ensureRuntimeCustomPlaylists()
    )

/**
 * Local edits win: the result holds the local lists, in the remote file's order for names both
 * sides know, then the local-only ones. A list that only the remote file has was deleted or renamed
 * here and is dropped.
 */
fun mergeCustomPlaylists(remotePlaylists: Playlists, localPlaylists: Playlists): Playlists {
    val names = (remotePlaylists.custom.keys.filter { it in localPlaylists.custom } + localPlaylists.custom.keys).distinct()
    return localPlaylists.copy(custom = names.associateWith { localPlaylists.custom.getValue(it) }, rawJson = "")
}

fun Playlists.withAllTracks(tracks: List<Track>): Playlists =
    copy(all = tracks.map { normalizeWebDavPath(it.path) }, rawJson = "")

/**
 * Drops the track from every list; entries are compared in normalized form.
 */
fun Playlists.withoutTrack(trackPath: String): Playlists {
    val path = normalizeWebDavPath(trackPath)
    val drop = { songs: List<String> -> songs.filterNot { normalizeWebDavPath(it) == path } }
    return copy(all = drop(all), system = system.mapValues { drop(it.value) }, custom = custom.mapValues { drop(it.value) }, rawJson = "")
}

/**
 * Points every entry of the old path at the new one, keeping its place in each list.
 */
fun Playlists.replaceTrack(oldPath: String, newPath: String): Playlists {
    val path = normalizeWebDavPath(oldPath)
    val replace = { songs: List<String> -> songs.map { if (normalizeWebDavPath(it) == path) newPath else it }.distinct() }
    return copy(all = replace(all), system = system.mapValues { replace(it.value) }, custom = custom.mapValues { replace(it.value) }, rawJson = "")
}

/**
 * The local cache holds resolved paths only; entries that are no path (bare file names the last
 * load could not resolve) are left out.
 */
fun Playlists.pathOnlyCachedPlaylists(): Playlists {
    val paths = { songs: List<String> -> songs.map { normalizeWebDavPath(it) }.filter { it.startsWith("/") }.distinct() }
    return copy(all = paths(all), system = system.mapValues { paths(it.value) }, custom = custom.mapValues { paths(it.value) }, rawJson = "")
}

/**
 * The library as last stored on this device; an empty one has no source yet.
 */
fun buildCachedLibrary(tracks: List<Track>, playlists: Playlists?): LibraryLoadResult =
    LibraryLoadResult(
        source = if (tracks.isEmpty()) LibrarySource.None else LibrarySource.RemoteTrackList,
        tracks = tracks,
        playlists = mergeRuntimePlaylists(playlists, playlists ?: defaultUserPlaylists(), null).withAllTracks(tracks)
    )

/**
 * The existing index with its metadata, followed by the scanned files it does not hold yet.
 */
fun mergeScannedTrackList(existingTracks: List<Track>, scannedTracks: List<Track>): List<Track> {
    val known = existingTracks.map { normalizeWebDavPath(it.path) }.toMutableSet()
    return existingTracks + scannedTracks.filter { known.add(normalizeWebDavPath(it.path)) }
}

/**
 * One system playlist per scanned folder, named after the folder (its full path when two folders
 * share a name).
 */
fun mobileSystemPlaylists(scannedTracks: List<Track>): Playlists {
    val system = linkedMapOf<String, List<String>>()
    scannedTracks.groupBy { normalizeWebDavPath(it.path).parentFolderPath() }.forEach { (folder, tracks) ->
        val name = folder.substringAfterLast('/').ifBlank { folder }
        system[if (name in system) folder else name] = tracks.map { normalizeWebDavPath(it.path) }
    }
    return Playlists(system = system)
}
