/*
 * Keeps a WebDAV server, a Room database and a JSON file in the app's files folder in step for the
 * music library. Library loads and scans read track_list.json, system_playlists.json and a
 * per-user playlists file from the server. User playlists are taken from the server, the local
 * cache or defaults, in that order, before the Room track table is replaced and playlists are
 * saved locally. Lyrics come from the Room cache, from the .lrc beside the audio file, or from a
 * lyric service preview that is stored only once it is confirmed. Rename and delete change the
 * server files first, then rewrite the remote indexes, Room and the local playlist cache.
 */
package cn.prilezo.ycmusics.data

import android.content.Context
import android.util.Log
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

internal const val MAX_RECENT_TRACKS = 100

private const val PLAYLIST_CACHE_FILE_NAME = "playlists_cache.json"

/**
 * Longest playlist JSON, in characters, that savePlaylistsLocal keeps in the Room row.
 */
internal const val ROOM_PLAYLIST_CACHE_MAX_CHARS = 256000

/**
 * Only the application context is kept, because the constructor parameter is not stored as a
 * property.
 */
class MusicRepository(context: Context) {

    private val appContext = context.applicationContext
    /**
     * Opening an older database runs the steps in databaseMigrations. No destructive fallback is
     * set, so a version step without a migration makes Room fail instead of wiping data.
     */
    private val database = Room.databaseBuilder(
        context = appContext,
        klass = MusicDatabase::class.java,
        name = "yc_music.db",
    ).addMigrations(*databaseMigrations).build()

    /**
     * Internal so that extension functions in this package, such as the lyrics search, can query
     * Room directly.
     */
    internal val dao = database.musicDao()
    private val settingsStore = SettingsStore(appContext)
    /**
     * Primary local playlist cache. loadPlaylistsLocal reads this file before it tries the Room
     * playlists row.
     */
    internal val playlistCacheFile = File(appContext.filesDir, PLAYLIST_CACHE_FILE_NAME)

    /**
     * The settings flows come straight from SettingsStore, and the save methods below forward to
     * it unchanged.
     */
    val webDavConfig: Flow<WebDavConfig> = settingsStore.webDavConfig
    val playMode: Flow<PlayMode> = settingsStore.playMode
    val playbackState: Flow<SavedPlaybackState> = settingsStore.playbackState
    val playbackCacheMaxBytes: Flow<Long> = settingsStore.playbackCacheMaxBytes
    val loudnessNormalization: Flow<Boolean> = settingsStore.loudnessNormalization

    suspend fun saveWebDavConfig(config: WebDavConfig) {
        settingsStore.saveWebDavConfig(config)
    }

    suspend fun savePlaybackState(state: SavedPlaybackState) {
        settingsStore.savePlaybackState(state)
    }

    suspend fun savePlaybackCacheMaxBytes(value: Long) {
        settingsStore.savePlaybackCacheMaxBytes(value)
    }

    suspend fun saveLoudnessNormalization(enabled: Boolean) {
        settingsStore.saveLoudnessNormalization(enabled)
    }

    /**
     * Validates the config, normalizes the base URL, and returns the message string produced by
     * the client's connection test.
     */
    suspend fun testConnection(config: WebDavConfig): String = withContext(Dispatchers.IO) {
        validateConfig(config)
        val normalized = config.copy(baseUrl = config.baseUrl.normalizeBaseUrl())
        WebDavClient(normalized).testConnection()
    }

    /**
     * Builds the result only from Room tracks and the locally cached playlists, with no network
     * access.
     */
    suspend fun loadCachedLibrary(): LibraryLoadResult = withContext(Dispatchers.IO) {
        loadCachedLibraryResult()
    }

    /**
     * Loads the library from the server's prebuilt track_list.json without scanning folders.
     * Folder scanning is done by refreshByScan.
     */
    suspend fun loadLibrary(
        config: WebDavConfig,
        onScanProgress: (Int, String) -> Unit = { _, _ -> },
    ): LibraryLoadResult = withContext(Dispatchers.IO) {
        validateConfig(config)
        val normalized = config.copy(baseUrl = config.baseUrl.normalizeBaseUrl())
        val client = WebDavClient(normalized)
        val systemPlaylistsPath = "/system_playlists.json"
        // User playlists live in a per-user file. For example, the username demo reads
        // /demo_playlists.json.
        val userPlaylistsPath = "/${config.username}_playlists.json"

        // Any read or parse failure is rethrown as a WebDavException that carries the cause. A
        // null read passes through as null.
        val indexedTracks = runCatching {
            client.readRemoteText("/track_list.json")?.let(::parseTrackList)
        }.getOrElse { error ->
            throw WebDavException("track_list.json 格式错误或读取失败：${error.message}", error)
        }

        // A missing or empty index falls back to the cached library and leaves both Room and the
        // server untouched.
        if (indexedTracks.isNullOrEmpty()) {
            return@withContext loadCachedLibraryResult()
        }

        // Room tracks are replaced before any playlist is read. If a playlist read below throws,
        // the new tracks are already stored.
        dao.clearTracks()
        dao.insertTracks(indexedTracks.map(Track::toEntity))

        // Read before the remote user file so that it can serve as the second fallback below.
        val localPlaylists = loadPlaylistsLocal()
        val systemPlaylists = runCatching {
            client.readRemoteText(systemPlaylistsPath)?.let(::parsePlaylists)?.resolveTrackKeys(indexedTracks)
        }.getOrElse { error ->
            throw WebDavException("playlists.json 格式错误或读取失败：${error.message}", error)
        }
        val remoteUserPlaylists = runCatching {
            client.readRemoteText(userPlaylistsPath)?.let(::parsePlaylists)?.resolveTrackKeys(indexedTracks)
        }.getOrElse { error ->
            throw WebDavException("用户 playlists.json 格式错误或读取失败：${error.message}", error)
        }

        // Precedence is server user playlists, then local custom playlists, then defaults. System
        // playlists from the local cache are not used here.
        val userPlaylists = remoteUserPlaylists
            ?: localPlaylists?.let { Playlists(custom = it.custom.ensureRuntimeCustomPlaylists()) }
            ?: defaultUserPlaylists()

        // When the server read returned null, the chosen user playlists are uploaded so that later
        // loads find them on the server.
        if (remoteUserPlaylists == null) {
            client.writeRemoteText(userPlaylistsPath, userPlaylists.toCustomJson())
        }

        val playlists = mergeRuntimePlaylists(
            systemPlaylists,
            userPlaylists,
            null,
        ).withAllTracks(indexedTracks)

        // Playlists are cached locally only after every remote read and write above has succeeded.
        savePlaylistsLocal(playlists)
        LibraryLoadResult(
            source = LibrarySource.RemoteTrackList,
            tracks = indexedTracks,
            playlists = playlists,
        )
    }

    /**
     * Scans the server folders, merges the result into the existing index and uploads the new
     * indexes, then rebuilds local state. Unlike loadLibrary, errors here propagate unwrapped.
     */
    suspend fun refreshByScan(
        config: WebDavConfig,
        onProgress: (Int, String) -> Unit = { _, _ -> },
    ): LibraryLoadResult = withContext(Dispatchers.IO) {
        validateConfig(config)
        val normalized = config.copy(baseUrl = config.baseUrl.normalizeBaseUrl())
        val client = WebDavClient(normalized)
        val trackListPath = "/track_list.json"
        val systemPlaylistsPath = "/system_playlists.json"
        val userPlaylistsPath = "/${config.username}_playlists.json"

        onProgress(-1, "正在读取现有曲库索引...")
        // A null read becomes an empty list instead of an error.
        val existingTracks = client.readRemoteText(trackListPath)?.let(::parseTrackList).orEmpty()
        val scannedTracks = client.scanMusic(onProgress)
        onProgress(-1, "正在合并曲库索引...")
        // Uploads the merged track list and the regenerated system playlists first, so the system
        // file read below is the one just written.
        val tracks = publishMobileIndexes(client, trackListPath, systemPlaylistsPath, existingTracks, scannedTracks, onProgress)

        onProgress(-1, "正在读取歌单...")
        val localPlaylists = loadPlaylistsLocal()
        // Playlist keys are resolved against the merged tracks, not only the scanned ones.
        val systemPlaylists = client.readRemoteText(systemPlaylistsPath)?.let(::parsePlaylists)?.resolveTrackKeys(tracks)
        val remoteUserPlaylists = client.readRemoteText(userPlaylistsPath)?.let(::parsePlaylists)?.resolveTrackKeys(tracks)
        val userPlaylists = remoteUserPlaylists
            ?: localPlaylists?.let { Playlists(custom = it.custom.ensureRuntimeCustomPlaylists()) }
            ?: defaultUserPlaylists()
        // Follows the same fallback-and-upload rule as loadLibrary.
        if (remoteUserPlaylists == null) {
            client.writeRemoteText(userPlaylistsPath, userPlaylists.toCustomJson())
        }
        val playlists = mergeRuntimePlaylists(systemPlaylists, userPlaylists, null).withAllTracks(tracks)

        onProgress(-1, "正在刷新本地曲库...")
        // Room is replaced last, so a failure in any remote step leaves the old local tracks in
        // place.
        dao.clearTracks()
        dao.insertTracks(tracks.map(Track::toEntity))
        savePlaylistsLocal(playlists)
        LibraryLoadResult(
            source = LibrarySource.WebDavScan,
            tracks = tracks,
            playlists = playlists,
        )
    }

    /**
     * Returns valid cached lyrics, otherwise the .lrc beside the track on WebDAV. An empty
     * LoadedLyrics means none was found; the lyric service is never called here.
     */
    suspend fun loadLyrics(
        config: WebDavConfig,
        track: Track,
        durationSeconds: Long? = null,
        forceRefresh: Boolean = false,
        onStatus: (String) -> Unit = {},
    ): LoadedLyrics = withContext(Dispatchers.IO) {
        validateConfig(config)
        val trackPath = track.path.normalizeWebDavPath()
        val normalizedTrack = track.copy(path = trackPath)
        // Swaps the extension for .lrc, so /music/song.flac gives /music/song.lrc. A path with no
        // dot just gets .lrc appended.
        val lrcPath = trackPath.substringBeforeLast('.', trackPath) + ".lrc"
        val normalized = config.copy(baseUrl = config.baseUrl.normalizeBaseUrl())
        val client = WebDavClient(normalized)

        // forceRefresh drops the cached row first. If the remote read below then fails, no cache
        // row remains.
        if (forceRefresh) {
            dao.deleteLyricsCache(trackPath)
        } else {
            // Cached text that fails the lyrics check is ignored, and the method falls through to
            // the remote read.
            dao.getLyricsCache(trackPath)
                ?.takeIf { it.rawLyrics.isValidLyricsText() }
                ?.let {
                    onStatus("已加载本地缓存歌词")
                    return@withContext LoadedLyrics(it.rawLyrics.parseLyricsText(), it.rawLyrics, it.source)
                }
        }

        onStatus("正在查找同目录 LRC 歌词...")
        // Read errors are reported through onStatus and treated like a missing file instead of
        // failing the call.
        val remoteLrc = runCatching {
            client.readRemoteText(lrcPath)
        }.getOrElse { error ->
            onStatus("同目录 LRC 读取失败：${error.message}")
            null
        }
        // Only the lowercase .lrc name is tried here, whereas readRemoteLrcText also tries .LRC.
        if (remoteLrc.isValidLyricsText()) {
            onStatus("已加载同目录 LRC 歌词")
            val rawLyrics = remoteLrc.orEmpty()
            cacheLyrics(normalizedTrack, rawLyrics, "webdav_lrc")
            return@withContext LoadedLyrics(rawLyrics.parseLyricsText(), rawLyrics, "webdav_lrc")
        }

        onStatus("未找到同目录 LRC 歌词，可点击刷新进行在线预览")
        LoadedLyrics()
    }

    /**
     * Queries the lyric service with the track's own tags and forceRefresh set to false. Returns
     * null without a request when the chosen title is blank.
     */
    suspend fun autoMatchLyricsByHints(
        config: WebDavConfig,
        track: Track,
        durationSeconds: Long? = null,
        onStatus: (String) -> Unit = {},
    ): LyricServiceResolveResult? = withContext(Dispatchers.IO) {
        validateConfig(config)
        val trackPath = track.path.normalizeWebDavPath()
        val normalizedTrack = track.copy(path = trackPath)
        // title is used unless it is blank, then displayTitle. The trimmed value only drives the
        // blank check and is not passed on.
        val trimmedName = track.title.ifBlank { track.displayTitle }.trim()
        if (trimmedName.isBlank()) {
            onStatus("歌名为空，跳过自动歌词匹配")
            return@withContext null
        }
        onStatus("正在自动匹配在线歌词...")
        // The service receives a WebDAV URL for the audio file built from the normalized path.
        val musicUrl = buildWebDavUrl(config.baseUrl, trackPath)
        AsrClient(config).resolve(
            musicUrl = musicUrl,
            track = normalizedTrack,
            durationSeconds = durationSeconds,
            forceRefresh = false,
            source = "manual",
        )
    }

    /**
     * Re-queries the lyric service with the artist and title the user typed, forcing a refresh.
     * The result is only previewed; nothing here writes to Room or WebDAV.
     */
    suspend fun previewManualLyricServiceMatch(
        config: WebDavConfig,
        track: Track,
        artistName: String,
        trackName: String,
        durationSeconds: Long? = null,
        onStatus: (String) -> Unit = {},
    ): LyricServiceResolveResult? = withContext(Dispatchers.IO) {
        validateConfig(config)
        val trackPath = track.path.normalizeWebDavPath()
        val normalizedTrack = track.copy(path = trackPath)
        val trimmedName = trackName.trim()
        if (trimmedName.isBlank()) {
            onStatus("歌名不能为空")
            return@withContext null
        }
        onStatus("正在按手动输入重新匹配歌词...")
        val musicUrl = buildWebDavUrl(config.baseUrl, trackPath)
        // The album still comes from the track. A blank artist stays blank after trimming and is
        // sent as is.
        val match = AsrClient(config).resolve(
            musicUrl = musicUrl,
            track = normalizedTrack,
            durationSeconds = durationSeconds,
            forceRefresh = true,
            artist = artistName.trim(),
            title = trimmedName,
            album = track.album,
            source = "manual",
        ) ?: run {
            onStatus("手动匹配未返回结果")
            return@withContext null
        }
        // A result counts as usable only when it is matched and its raw text passes the lyrics
        // check. Either way the match is returned for the caller to inspect.
        if (match.matched && match.rawLyrics.isValidLyricsText()) {
            onStatus("已按手动信息匹配到歌词，请确认后保存")
        } else {
            onStatus("手动匹配未返回有效 LRC 歌词")
        }
        match
    }

    /**
     * Runs a lyric service match using only the track's stored tags. forceRefresh defaults to true
     * here, unlike in autoMatchLyricsByHints.
     */
    suspend fun previewLyricServiceMatch(
        config: WebDavConfig,
        track: Track,
        durationSeconds: Long? = null,
        forceRefresh: Boolean = true,
        onStatus: (String) -> Unit = {},
    ): LyricServiceResolveResult? = withContext(Dispatchers.IO) {
        validateConfig(config)
        val trackPath = track.path.normalizeWebDavPath()
        val normalizedTrack = track.copy(path = trackPath)
        onStatus("正在通过歌词服务识别并匹配...")
        val musicUrl = buildWebDavUrl(config.baseUrl, trackPath)
        AsrClient(config).resolve(
            musicUrl = musicUrl,
            track = normalizedTrack,
            durationSeconds = durationSeconds,
            forceRefresh = forceRefresh,
        ).also { match ->
            if (match == null) {
                onStatus("歌词服务未返回结果")
            } else if (match.matched && match.rawLyrics.isValidLyricsText()) {
                onStatus("已匹配到歌词，请确认后保存")
            } else {
                onStatus("歌词服务未返回有效 LRC 歌词")
            }
        }
    }

    /**
     * Re-reads the .lrc from the server, ignoring the cache, and overwrites the cached row when
     * the text is valid. Unlike in loadLyrics, read errors propagate.
     */
    suspend fun pullRemoteLrcLyrics(
        config: WebDavConfig,
        track: Track,
        onStatus: (String) -> Unit = {},
    ): LoadedLyrics = withContext(Dispatchers.IO) {
        validateConfig(config)
        val trackPath = track.path.normalizeWebDavPath()
        val normalizedTrack = track.copy(path = trackPath)
        val lrcPath = trackPath.substringBeforeLast('.', trackPath) + ".lrc"
        val normalized = config.copy(baseUrl = config.baseUrl.normalizeBaseUrl())
        val client = WebDavClient(normalized)

        onStatus("正在拉取服务器最新 LRC...")
        val remoteLrc = client.readRemoteText(lrcPath)
        if (!remoteLrc.isValidLyricsText()) {
            onStatus("服务器同目录 LRC 不存在或内容无效")
            return@withContext LoadedLyrics()
        }
        val rawLyrics = remoteLrc.orEmpty()
        // The separate source tag marks this cached copy as coming from a manual pull.
        cacheLyrics(normalizedTrack, rawLyrics, "webdav_lrc_manual_pull")
        onStatus("已拉取服务器最新 LRC")
        LoadedLyrics(rawLyrics.parseLyricsText(), rawLyrics, "webdav_lrc_manual_pull")
    }

    /**
     * Uploads the confirmed lyrics beside the audio file and then caches them. A failed upload
     * throws before the cache is touched.
     */
    suspend fun saveLyricServiceLyrics(
        config: WebDavConfig,
        track: Track,
        rawLyrics: String,
        source: String = "lyric_service_confirmed",
        onStatus: (String) -> Unit = {},
    ): LoadedLyrics = withContext(Dispatchers.IO) {
        validateConfig(config)
        val trackPath = track.path.normalizeWebDavPath()
        val normalizedTrack = track.copy(path = trackPath)
        val lrcPath = trackPath.substringBeforeLast('.', trackPath) + ".lrc"
        val normalized = config.copy(baseUrl = config.baseUrl.normalizeBaseUrl())
        val client = WebDavClient(normalized)
        onStatus("正在保存歌词到 WebDAV...")
        // The upload runs without the lyrics check. cacheLyrics below skips the Room write if the
        // text fails that check.
        client.writeRemoteText(lrcPath, rawLyrics)
        onStatus("歌词已保存到 WebDAV，下次可直接加载")
        cacheLyrics(normalizedTrack, rawLyrics, source)
        LoadedLyrics(rawLyrics.parseLyricsText(), rawLyrics, source)
    }

    /**
     * Fills the lyrics cache for many tracks from .lrc files. For each track, onProgress receives
     * the 1-based position, the total count and a message.
     */
    suspend fun syncWebDavLyricsCache(
        config: WebDavConfig,
        tracks: List<Track>,
        onProgress: (Int, Int, String) -> Unit = { _, _, _ -> },
    ): LyricsSyncResult = withContext(Dispatchers.IO) {
        validateConfig(config)
        val normalized = config.copy(baseUrl = config.baseUrl.normalizeBaseUrl())
        val client = WebDavClient(normalized)
        var synced = 0
        var skipped = 0
        var notFound = 0
        tracks.forEachIndexed { index, track ->
            val trackPath = track.path.normalizeWebDavPath()
            val normalizedTrack = track.copy(path = trackPath)
            // Tracks that already have valid cached lyrics are counted as skipped and never touch
            // the network.
            if (dao.getLyricsCache(trackPath)?.rawLyrics?.isValidLyricsText() == true) {
                skipped += 1
                onProgress(index + 1, tracks.size, "已跳过本地已有歌词：${track.name}")
                return@forEachIndexed
            }
            // Tries .lrc and then .LRC. An exception from either read ends the whole sync.
            val rawLyrics = readRemoteLrcText(client, trackPath)
            if (rawLyrics.isValidLyricsText()) {
                cacheLyrics(normalizedTrack, rawLyrics.orEmpty(), "webdav_lrc_bulk_sync")
                synced += 1
                onProgress(index + 1, tracks.size, "已同步歌词：${track.name}")
            } else {
                notFound += 1
                onProgress(index + 1, tracks.size, "未找到同目录歌词：${track.name}")
            }
        }
        // Each track increments exactly one counter, so synced + skipped + failed equals
        // totalTracks when the loop completes. Here failed means no valid .lrc was found.
        LyricsSyncResult(
            totalTracks = tracks.size,
            synced = synced,
            skipped = skipped,
            failed = notFound,
        )
    }

    /**
     * Deletes the audio file and any .lrc siblings on the server, then rewrites the indexes and
     * local state without that path. The current tracks and playlists come from the caller.
     */
    suspend fun deleteTrackFile(
        config: WebDavConfig,
        track: Track,
        currentTracks: List<Track>,
        currentPlaylists: Playlists,
    ): TrackFileMutationResult = withContext(Dispatchers.IO) {
        validateConfig(config)
        val normalized = config.copy(baseUrl = config.baseUrl.normalizeBaseUrl())
        val client = WebDavClient(normalized)
        val trackPath = track.path.normalizeWebDavPath()

        // The audio delete runs first. If it throws, nothing else is changed.
        client.deleteRemoteFile(trackPath)
        lrcSiblingPaths(trackPath).forEach { lrcPath ->
            client.deleteRemoteFileIfExists(lrcPath)
        }

        // Matching by normalized path removes every entry that normalizes to this path, not just
        // the passed track object.
        val nextTracks = currentTracks.filterNot { it.path.normalizeWebDavPath() == trackPath }
        val playlists = currentPlaylists
            .withoutTrack(trackPath)
            .withAllTracks(nextTracks)
        // Remote indexes, Room tracks and the local playlist cache are all rewritten from these
        // lists.
        persistTrackFileMutation(client, normalized, nextTracks, playlists)
        dao.deleteLyricsCache(trackPath)
        TrackFileMutationResult(
            tracks = nextTracks,
            playlists = playlists,
            updatedTrack = null,
        )
    }

    /**
     * Renames the audio file within its folder, moves its .lrc siblings and rewrites all indexes.
     * The new name is cleaned by sanitizeFileName, which is given the current name.
     */
    suspend fun renameTrackFile(
        config: WebDavConfig,
        track: Track,
        newFileName: String,
        currentTracks: List<Track>,
        currentPlaylists: Playlists,
    ): TrackFileMutationResult = withContext(Dispatchers.IO) {
        validateConfig(config)
        val normalizedFileName = newFileName.sanitizeFileName(track.name)
        val trackPath = track.path.normalizeWebDavPath()
        // trimEnd leaves exactly one slash, so a parent of /music or /music/ gives
        // /music/new.flac. A parent of / gives /new.flac.
        val newPath = "${trackPath.parentFolderPath().trimEnd('/')}/${normalizedFileName}"
        // Renaming to the same normalized path returns the inputs unchanged and makes no server
        // call.
        if (newPath.normalizeWebDavPath() == trackPath) {
            return@withContext TrackFileMutationResult(
                tracks = currentTracks,
                playlists = currentPlaylists,
                updatedTrack = track,
            )
        }
        // A clash with any existing track throws before any server change is made.
        if (currentTracks.any { it.path.normalizeWebDavPath() == newPath.normalizeWebDavPath() }) {
            throw WebDavException("曲库中已存在同名文件：$normalizedFileName")
        }

        val normalized = config.copy(baseUrl = config.baseUrl.normalizeBaseUrl())
        val client = WebDavClient(normalized)
        client.moveRemoteFile(trackPath, newPath)
        // zip pairs old and new sibling paths by position and stops at the shorter list.
        lrcSiblingPaths(trackPath).zip(lrcSiblingPaths(newPath)).forEach { (oldLrc, newLrc) ->
            client.moveRemoteFileIfExists(oldLrc, newLrc, overwrite = true)
        }

        val title = normalizedFileName.displayNameFromFileName()
        // Derived fields are rebuilt from the new name. For example, Song B.flac gives title and
        // displayTitle Song B and sortKey song b. pinyinInitial and rawJson are cleared, and
        // quality labels are inferred only when blank.
        val renamedTrack = track.copy(
            name = normalizedFileName,
            path = newPath.normalizeWebDavPath(),
            qualityLabel = track.qualityLabel.ifBlank { normalizedFileName.inferQualityLabel() },
            qualityDetail = track.qualityDetail.ifBlank { normalizedFileName.inferQualityDetail() },
            title = title,
            displayTitle = title,
            pinyinInitial = "",
            sortKey = title.lowercase(),
            rawJson = "",
        )
        val nextTracks = currentTracks.map {
            if (it.path.normalizeWebDavPath() == trackPath) renamedTrack else it
        }
        val playlists = currentPlaylists
            .replaceTrack(trackPath, renamedTrack.path)
            .withAllTracks(nextTracks)
        persistTrackFileMutation(client, normalized, nextTracks, playlists)
        // Only the old path's cache row is dropped. loadLyrics can cache the moved .lrc again
        // under the new path.
        dao.deleteLyricsCache(trackPath)
        TrackFileMutationResult(
            tracks = nextTracks,
            playlists = playlists,
            updatedTrack = renamedTrack,
        )
    }

    /**
     * Checks run in order and the first failure wins, so a blank URL reports the empty-address
     * message rather than the scheme one.
     */
    private fun validateConfig(config: WebDavConfig) {
        when {
            config.baseUrl.isBlank() -> throw WebDavException("WebDAV 地址不能为空")
            config.username.isBlank() -> throw WebDavException("用户名不能为空")
            config.password.isBlank() -> throw WebDavException("密码不能为空")
            !config.baseUrl.startsWith("http://") && !config.baseUrl.startsWith("https://") ->
                throw WebDavException("WebDAV 地址必须以 http:// 或 https:// 开头")
        }
    }

    /**
     * Tries the cache file first. A missing file or a parse failure falls back to the Room row,
     * and any failure there yields null.
     */
    private suspend fun loadPlaylistsLocal(): Playlists? = withContext(Dispatchers.IO) {
        playlistCacheFile.takeIf(File::exists)?.let { file ->
            runCatching {
                parsePlaylists(file.readText()).pathOnlyCachedPlaylists()
            }.getOrNull()
        } ?: runCatching {
            // A blank rawJson counts as no cache and gives null.
            dao.getPlaylists()?.rawJson?.takeIf { it.isNotBlank() }?.let(::parsePlaylists)?.pathOnlyCachedPlaylists()
        }.getOrNull()
    }

    /**
     * Calls inside this class resolve to this member, not to the package extension of the same
     * name. The Room row is written only when the file write fails. The result is a failure only
     * if both writes fail.
     */
    private suspend fun savePlaylistsLocal(playlists: Playlists): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            playlistCacheFile.writeText(playlists.toCompatibleJson())
        }.recoverCatching { error ->
            Log.w("MusicRepository", "Failed to write playlist cache", error)
            dao.savePlaylists(
                PlaylistEntity(
                    rawJson = playlists.toCompatibleJson(),
                ),
            )
        }.mapCatching { Unit }
    }

    /**
     * Writes the three remote indexes, then the Room tracks and the local playlist cache. The
     * config supplies only the username for the user file.
     */
    private suspend fun persistTrackFileMutation(
        client: WebDavClient,
        config: WebDavConfig,
        tracks: List<Track>,
        playlists: Playlists,
    ) {
        val trackListPath = "/track_list.json"
        val systemPlaylistsPath = "/system_playlists.json"
        val userPlaylistsPath = "/${config.username}_playlists.json"

        client.writeRemoteText(trackListPath, tracksToCompatibleJson(tracks))
        // The system file receives only the system map; custom playlists go to the per-user file.
        client.writeRemoteText(systemPlaylistsPath, Playlists(system = playlists.system).toCompatibleJson())
        client.writeRemoteText(userPlaylistsPath, playlists.toCustomJson())

        // Local writes come after every upload, so a failed upload leaves Room unchanged.
        dao.clearTracks()
        dao.insertTracks(tracks.map(Track::toEntity))
        savePlaylistsLocal(playlists)
    }

    /**
     * Drops the last extension and trims. If nothing is left, as with .flac, the whole name is
     * kept.
     */
    private fun String.displayNameFromFileName(): String {
        return substringBeforeLast('.', this).trim().ifBlank { this }
    }

    /**
     * Reads Room tracks and local playlists without switching dispatchers, so callers run it
     * inside their IO context.
     */
    private suspend fun loadCachedLibraryResult(): LibraryLoadResult {
        val tracks = dao.getTracks().map(TrackEntity::toTrack)
        val playlists = loadPlaylistsLocal()
        return buildCachedLibrary(tracks, playlists)
    }

    /**
     * Merges the scanned tracks into the existing index and uploads the result. System playlists
     * are then built and uploaded from the scanned tracks alone, and the merged list is returned.
     */
    private suspend fun publishMobileIndexes(
        client: WebDavClient,
        trackListPath: String,
        systemPlaylistsPath: String,
        existingTracks: List<Track>,
        scannedTracks: List<Track>,
        onProgress: (Int, String) -> Unit = { _, _ -> },
    ): List<Track> {
        val mergedTracks = mergeScannedTrackList(existingTracks, scannedTracks)
        onProgress(
            -1,
            "正在上传曲库索引，已合并 ${mergedTracks.size} 首...",
        )
        client.writeRemoteText(trackListPath, tracksToCompatibleJson(mergedTracks))

        val systemPlaylists = mobileSystemPlaylists(scannedTracks)
        onProgress(
            -1,
            "正在生成系统推荐歌单：${systemPlaylists.system.size} 个文件夹...",
        )
        client.writeRemoteText(
            systemPlaylistsPath,
            systemPlaylists.toCompatibleJson(),
        )
        onProgress(-1, "曲库索引已更新，正在收尾...")
        return mergedTracks
    }

    /**
     * Merges local custom playlists into the server's per-user file and caches the merge locally.
     * Returns false without doing anything when the config is incomplete; remote read or parse
     * errors propagate.
     */
    internal suspend fun syncCustomPlaylistsToWebDav(
        config: WebDavConfig,
        localPlaylists: Playlists,
    ): Boolean = withContext(Dispatchers.IO) {
        if (!config.isComplete) return@withContext false
        // Uses the config as given, without normalizing the base URL. setFavorite normalizes it
        // before calling.
        val client = WebDavClient(config)
        val customPlaylistPath = "/${config.username}_playlists.json"
        // When the server read returns null, the merge runs against defaultUserPlaylists.
        val remotePlaylists = client.readRemoteText(customPlaylistPath)?.let(::parsePlaylists)
            ?: defaultUserPlaylists()
        val mergedPlaylists = mergeCustomPlaylists(remotePlaylists, localPlaylists)
        client.writeRemoteText(customPlaylistPath, mergedPlaylists.toCustomJson())
        savePlaylistsLocal(
            mergedPlaylists.copy(
                rawJson = mergedPlaylists.toCompatibleJson(),
            ),
        )
        true
    }

    /**
     * Stores valid lyrics under the normalized path, together with the text of every parsed line
     * joined by newlines. Invalid text is ignored without a write.
     */
    private suspend fun cacheLyrics(track: Track, rawLyrics: String, source: String) {
        if (!rawLyrics.isValidLyricsText()) return
        val trackPath = track.path.normalizeWebDavPath()
        val lines = rawLyrics.parseLyricsText()
        dao.saveLyricsCache(
            LyricsCacheEntity(
                trackPath = trackPath,
                trackName = track.name,
                rawLyrics = rawLyrics,
                plainText = lines.joinToString("\n") { it.text },
                source = source,
                updatedAt = System.currentTimeMillis(),
            ),
        )
    }

    /**
     * Tries the lowercase name and then the uppercase one. /a/song.flac reads /a/song.lrc, and
     * then /a/song.LRC if that read returned null.
     */
    private suspend fun readRemoteLrcText(client: WebDavClient, trackPath: String): String? {
        val lrcPath = trackPath.normalizeWebDavPath().substringBeforeLast('.', trackPath) + ".lrc"
        return client.readRemoteText(lrcPath) ?: client.readRemoteText(lrcPath.substringBeforeLast('.') + ".LRC")
    }

    companion object {
        /**
         * Creates the lyrics cache with trackPath as its primary key, so each path has at most one
         * cached row.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS lyrics_cache (
                        trackPath TEXT NOT NULL PRIMARY KEY,
                        trackName TEXT NOT NULL,
                        rawLyrics TEXT NOT NULL,
                        plainText TEXT NOT NULL,
                        source TEXT NOT NULL,
                        updatedAt INTEGER NOT NULL
                    )
                    """.trimIndent(),
                )
            }
        }

        /**
         * The new NOT NULL columns get '' defaults so that existing rows stay valid. durationMs
         * stays nullable.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE tracks ADD COLUMN title TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE tracks ADD COLUMN artist TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE tracks ADD COLUMN album TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE tracks ADD COLUMN displayTitle TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE tracks ADD COLUMN displayArtist TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE tracks ADD COLUMN pinyinInitial TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE tracks ADD COLUMN sortKey TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE tracks ADD COLUMN metadataSource TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE tracks ADD COLUMN metadataUpdatedAt TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE tracks ADD COLUMN durationMs INTEGER")
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE tracks ADD COLUMN sizeBytes INTEGER")
            }
        }

        /**
         * SQLite cannot change a primary key in place, so the table is rebuilt by creating a new
         * table, copying rows, dropping the old table and renaming.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE tracks_new (
                        path TEXT NOT NULL PRIMARY KEY,
                        name TEXT NOT NULL,
                        qualityLabel TEXT NOT NULL,
                        qualityDetail TEXT NOT NULL,
                        title TEXT NOT NULL,
                        artist TEXT NOT NULL,
                        album TEXT NOT NULL,
                        displayTitle TEXT NOT NULL,
                        displayArtist TEXT NOT NULL,
                        pinyinInitial TEXT NOT NULL,
                        sortKey TEXT NOT NULL,
                        metadataSource TEXT NOT NULL,
                        metadataUpdatedAt TEXT NOT NULL,
                        durationMs INTEGER,
                        sizeBytes INTEGER,
                        rawJson TEXT NOT NULL
                    )
                    """.trimIndent(),
                )
                // Blank paths become '/' plus the name, so the name a.mp3 gives /a.mp3. OR IGNORE
                // drops any later row whose path collides with one already copied.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO tracks_new (
                        path, name, qualityLabel, qualityDetail, title, artist, album,
                        displayTitle, displayArtist, pinyinInitial, sortKey, metadataSource,
                        metadataUpdatedAt, durationMs, sizeBytes, rawJson
                    )
                    SELECT
                        CASE WHEN TRIM(path) = '' THEN '/' || name ELSE path END,
                        name, qualityLabel, qualityDetail, title, artist, album,
                        displayTitle, displayArtist, pinyinInitial, sortKey, metadataSource,
                        metadataUpdatedAt, durationMs, sizeBytes, rawJson
                    FROM tracks
                    """.trimIndent(),
                )
                // The drop and rename must follow the copy, or the rows would be lost.
                db.execSQL("DROP TABLE tracks")
                db.execSQL("ALTER TABLE tracks_new RENAME TO tracks")
            }
        }

        /**
         * Kept as an empty step so that Room has a path from version 5 to version 6.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // No schema changes between versions 5 and 6.
            }
        }

        /**
         * IF NOT EXISTS lets this step run on databases where the version 1 to 2 step already
         * created lyrics_cache.
         */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS playlists (id TEXT NOT NULL PRIMARY KEY, rawJson TEXT NOT NULL)")
                db.execSQL("CREATE TABLE IF NOT EXISTS lyric_offsets (trackKey TEXT NOT NULL PRIMARY KEY, offsetMs INTEGER NOT NULL)")
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS lyrics_cache (
                        trackPath TEXT NOT NULL PRIMARY KEY,
                        trackName TEXT NOT NULL,
                        rawLyrics TEXT NOT NULL,
                        plainText TEXT NOT NULL,
                        source TEXT NOT NULL,
                        updatedAt INTEGER NOT NULL
                    )
                    """.trimIndent(),
                )
            }
        }

        /**
         * Room chooses steps by their version numbers, so a new schema version needs a new entry
         * here.
         */
        val databaseMigrations: Array<Migration> = arrayOf(
            MIGRATION_1_2,
            MIGRATION_2_3,
            MIGRATION_3_4,
            MIGRATION_4_5,
            MIGRATION_5_6,
            MIGRATION_6_7,
        )
    }
}
