package cn.prilezo.ycmusics.data

import cn.prilezo.ycmusics.testing.WebDavServer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The repository's jobs, each run as the app runs it, against a real WebDAV server (rclone). */
@RunWith(RobolectricTestRunner::class)
class MusicRepositoryJobsTest {
    private val server = WebDavServer()
    private val config = WebDavConfig(server.baseUrl + "/", server.user, server.password)
    private val repository = MusicRepository(RuntimeEnvironment.getApplication())
    private val songA = "/Pop/Song A.flac"
    private val songB = "/Rock/Song B.mp3"

    @After
    fun tearDown() = server.close()

    /** Room and the network stay off the test's (main) thread, as the app's scopes keep them. */
    private fun <T> io(block: suspend CoroutineScope.() -> T): T = runBlocking(Dispatchers.IO, block)

    private fun serveLibrary() {
        server.put(
            "/track_list.json",
            """[{"name":"Song A.flac","path":"/Pop/Song A.flac","title":"Song A","artist":"Ann"},
               {"name":"Song B.mp3","path":"/Rock/Song%20B.mp3","size_bytes":42}]"""
        )
        server.put("/system_playlists.json", """{"Pop":["Song A.flac"],"system":{"Rock":["/Rock/Song B.mp3"]}}""")
        server.put("/tester_playlists.json", """{"custom":{"Mine":["Song B.mp3"]}}""")
        server.put(songA, "flac")
        server.put(songB, "mp3")
    }

    private fun remoteCustom() = parsePlaylists(server.file("/tester_playlists.json").readText()).custom

    private fun <T> assertRefused(message: String, block: suspend CoroutineScope.() -> T) {
        try {
            io(block)
            fail("expected WebDavException")
        } catch (error: WebDavException) {
            assertEquals(message, error.message)
        }
    }

    @Test
    fun testConnectionReachesServerAndRefusesIncompleteConfig() {
        io { repository.testConnection(config) }
        assertRefused("密码不能为空") { repository.testConnection(config.copy(password = "")) }
        assertRefused("WebDAV 地址必须以 http:// 或 https:// 开头") {
            repository.testConnection(config.copy(baseUrl = "ftp://127.0.0.1"))
        }
        try {
            io { repository.testConnection(config.copy(password = "wrong")) }
            fail("wrong password accepted")
        } catch (_: WebDavException) {
        }
    }

    @Test
    fun loadLibraryReadsIndexAndPlaylistFilesAndCachesThem() {
        serveLibrary()
        val result = io { repository.loadLibrary(config) }
        assertEquals(LibrarySource.RemoteTrackList, result.source)
        assertEquals(listOf(songA, songB), result.tracks.map { it.path })
        assertEquals(42L, result.tracks[1].sizeBytes)
        assertEquals(listOf(songA, songB), result.playlists.all)
        assertEquals(mapOf("Pop" to listOf(songA), "Rock" to listOf(songB)), result.playlists.system)
        assertEquals(listOf("收藏", "最近播放", "Mine"), result.playlists.custom.keys.toList())
        assertEquals(listOf(songB), result.playlists.custom["Mine"])

        val cached = io { repository.loadCachedLibrary() }
        assertEquals(setOf(songA, songB), cached.tracks.map { it.path }.toSet())
        assertEquals(result.playlists.custom, cached.playlists.custom)

        // Without a user file on the server, the locally cached lists seed it.
        io { WebDavClient(config).deleteRemoteFile("/tester_playlists.json") }
        io { repository.loadLibrary(config) }
        assertEquals(listOf(songB), remoteCustom()["Mine"])
    }

    @Test
    fun loadLibraryWithoutIndexKeepsCacheAndRefusesBrokenIndex() {
        val empty = io { repository.loadLibrary(config) }
        assertEquals(LibrarySource.None, empty.source)
        assertEquals(listOf("收藏", "最近播放"), empty.playlists.custom.keys.toList())
        io { WebDavClient(config).writeRemoteText("/track_list.json", "{not json") }
        try {
            io { repository.loadLibrary(config) }
            fail("broken index accepted")
        } catch (error: WebDavException) {
            assertTrue(error.message!!.startsWith("track_list.json 格式错误或读取失败："))
        }
    }

    @Test
    fun rescanKeepsExistingIndexWritesItBackAndRebuildsSystemPlaylists() {
        serveLibrary()
        server.put("/New/Song C.mp3", "mp3")
        val messages = mutableListOf<String>()
        val result = io { repository.refreshByScan(config) { _, message -> messages += message } }
        assertEquals(LibrarySource.WebDavScan, result.source)
        // The hidden DAV namespace lets the scan list nothing, so only the old index remains.
        assertEquals(listOf(songA, songB), result.tracks.map { it.path })
        assertEquals(listOf(songA, songB), parseTrackList(server.file("/track_list.json").readText()).map { it.path })
        assertTrue(parsePlaylists(server.file("/system_playlists.json").readText()).system.isEmpty())
        assertTrue(result.playlists.system.isEmpty())
        assertEquals(listOf(songB), result.playlists.custom["Mine"])
        assertTrue(messages.any { it.startsWith("正在上传曲库索引") })
        assertEquals(setOf(songA, songB), io { repository.loadCachedLibrary() }.tracks.map { it.path }.toSet())
    }

    @Test
    fun bulkLyricSyncCachesSameFolderLrcFiles() {
        serveLibrary()
        server.put("/Pop/Song A.lrc", "[00:01.00]hello world\n[00:05.50]second line")
        val tracks = io { repository.loadLibrary(config) }.tracks
        val first = io { repository.syncWebDavLyricsCache(config, tracks) }
        assertEquals(LyricsSyncResult(totalTracks = 2, synced = 1, skipped = 0, failed = 1), first)
        val second = io { repository.syncWebDavLyricsCache(config, tracks) }
        assertEquals(LyricsSyncResult(totalTracks = 2, synced = 0, skipped = 1, failed = 1), second)
        val loaded = io { repository.loadLyrics(config, tracks[0]) }
        assertEquals("webdav_lrc_bulk_sync", loaded.source)
        assertEquals(listOf(LyricLine(1000, "hello world"), LyricLine(5500, "second line")), loaded.lines)
    }

    @Test
    fun loadLyricsReadsSameFolderLrcThenServesItFromCache() {
        val track = Track(name = "Song C.mp3", path = "/Rock/Song%20C.mp3")
        server.put("/Rock/Song C.lrc", "[00:02.00]from server")
        val statuses = mutableListOf<String>()
        val remote = io { repository.loadLyrics(config, track) { statuses += it } }
        assertEquals(LoadedLyrics(listOf(LyricLine(2000, "from server")), "[00:02.00]from server", "webdav_lrc"), remote)
        io { WebDavClient(config).deleteRemoteFile("/Rock/Song C.lrc") }
        val cached = io { repository.loadLyrics(config, track) { statuses += it } }
        assertEquals(remote, cached)
        assertEquals("已加载本地缓存歌词", statuses.last())
        // A forced refresh drops the cache; with no file left, nothing is found.
        assertEquals(LoadedLyrics(), io { repository.loadLyrics(config, track, forceRefresh = true) })
    }

    @Test
    fun lyricCacheSearchGivesSnippetAndTime() {
        serveLibrary()
        server.put("/Pop/Song A.lrc", "[00:01.00]hello world\n[00:05.50]Second Line here")
        val tracks = io { repository.loadLibrary(config) }.tracks
        io { repository.syncWebDavLyricsCache(config, tracks) }
        val hits = io { repository.searchLyricsCache(" second line ") }
        assertEquals(mapOf(songA to LyricSearchMatch("Second Line here", 5500)), hits)
        assertTrue(io { repository.searchLyricsCache("s") }.isEmpty())
        assertTrue(io { repository.searchLyricsCache("absent words") }.isEmpty())
    }

    @Test
    fun playlistEditsAreSyncedToTheUsersFile() {
        serveLibrary()
        val library = io { repository.loadLibrary(config) }
        val (trackA, trackB) = library.tracks
        var playlists = library.playlists

        playlists = io { repository.setFavorite(trackA, playlists, true, config) }.first
        assertEquals(listOf(songA), remoteCustom()["收藏"])
        playlists = io { repository.addTrackToCustomPlaylist(" Road ", playlists, trackB, config) }.first
        assertEquals(listOf(songB), remoteCustom()["Road"])
        val renamed = io { repository.renameCustomPlaylist("Road", "Trip", playlists, config) }
        assertTrue(renamed.second)
        playlists = renamed.first
        assertEquals(listOf(songB), remoteCustom()["Trip"])
        assertFalse("Road" in remoteCustom())
        // Protected names are neither renamed nor deleted.
        assertFalse(io { repository.renameCustomPlaylist("收藏", "X", playlists, config) }.second)
        assertFalse(io { repository.deleteCustomPlaylist("最近播放", playlists, config) }.second)
        playlists = io { repository.deleteCustomPlaylist("Trip", playlists, config) }.first
        assertFalse("Trip" in remoteCustom())
        playlists = io { repository.addRecentTrack(trackA, playlists, config) }.first
        playlists = io { repository.addRecentTrack(trackB, playlists, config) }.first
        assertEquals(listOf(songB, songA), remoteCustom()["最近播放"])
        playlists = io { repository.setFavorite(trackA, playlists, false, config) }.first
        assertEquals(emptyList<String>(), remoteCustom()["收藏"])
        assertEquals(playlists.custom, io { repository.loadCachedLibrary() }.playlists.custom)
        // Without the cache file, the Room row (same id everywhere) still holds the lists.
        repository.playlistCacheFile.delete()
        assertEquals(playlists.custom, io { repository.loadCachedLibrary() }.playlists.custom)
    }

    @Test
    fun renameAndDeleteTrackFileMoveLrcAndRewriteIndexes() {
        serveLibrary()
        server.put("/Pop/Song A.lrc", "[00:01.00]hello")
        val library = io { repository.loadLibrary(config) }
        val renamed = io {
            repository.renameTrackFile(config, library.tracks[0], "Song Z", library.tracks, library.playlists)
        }
        assertRefused("曲库中已存在同名文件：Song B.flac") {
            repository.renameTrackFile(config, library.tracks[0], "Song B", library.tracks + Track("Song B.flac", "/Pop/Song B.flac"), library.playlists)
        }
        val newPath = "/Pop/Song Z.flac"
        assertEquals(newPath, renamed.updatedTrack?.path)
        assertTrue(server.file(newPath).isFile)
        assertFalse(server.file(songA).exists())
        assertEquals("[00:01.00]hello", server.file("/Pop/Song Z.lrc").readText())
        assertFalse(server.file("/Pop/Song A.lrc").exists())
        assertEquals(listOf(newPath, songB), parseTrackList(server.file("/track_list.json").readText()).map { it.path })
        assertEquals(listOf(newPath), parsePlaylists(server.file("/system_playlists.json").readText()).system["Pop"])

        val deleted = io { repository.deleteTrackFile(config, renamed.tracks[1], renamed.tracks, renamed.playlists) }
        assertFalse(server.file(songB).exists())
        assertEquals(listOf(newPath), deleted.tracks.map { it.path })
        assertEquals(listOf(newPath), parseTrackList(server.file("/track_list.json").readText()).map { it.path })
        assertEquals(emptyList<String>(), remoteCustom()["Mine"])
        assertEquals(listOf(newPath), io { repository.loadCachedLibrary() }.tracks.map { it.path })
    }

    @Test
    fun settingsAreSavedAndReadBackThroughSettingsStore() {
        io {
            repository.saveWebDavConfig(WebDavConfig(" http://host/dav/ ", " user ", "pw", verifySsl = false))
            repository.savePlaybackCacheMaxBytes(0)
            repository.saveLoudnessNormalization(false)
            repository.savePlaybackState(SavedPlaybackState("/a.flac", 1234, PlayMode.Shuffle, "AllSongs", "Pop", true))
        }
        assertEquals(WebDavConfig("http://host/dav", "user", "pw", false), io { repository.webDavConfig.first() })
        assertEquals(536870912L, io { repository.playbackCacheMaxBytes.first() })
        assertFalse(io { repository.loudnessNormalization.first() })
        assertEquals(PlayMode.Shuffle, io { repository.playMode.first() })
        assertEquals(
            SavedPlaybackState("/a.flac", 1234, PlayMode.Shuffle, "AllSongs", "Pop", true),
            io { repository.playbackState.first() }
        )
    }
}
