/*
 * Tests the library jobs against a fresh WebDAV server for each test: loading the index and
 * playlist files, rescanning, lyric sync, browsing, search, favorites, custom playlists, and
 * renaming or deleting track files. `launch` saves this test's config and starts the app;
 * `perform` runs one view-model job and waits until it settles with a status or an error. The test
 * then compares app state with the JSON files that `remoteCustom` and `remoteTracks` read back
 * from the server. `tearDown` closes the app before the server, so the app never outlives the
 * server it talks to.
 */
package cn.prilezo.ycmusics

import androidx.media3.common.Player
import androidx.media3.common.Timeline
import cn.prilezo.ycmusics.data.LibrarySource
import cn.prilezo.ycmusics.data.LyricSearchMatch
import cn.prilezo.ycmusics.data.PlaylistSummary
import cn.prilezo.ycmusics.data.WebDavClient
import cn.prilezo.ycmusics.data.WebDavConfig
import cn.prilezo.ycmusics.data.parsePlaylists
import cn.prilezo.ycmusics.data.parseTrackList
import cn.prilezo.ycmusics.testing.AppHost
import cn.prilezo.ycmusics.testing.WebDavServer
import cn.prilezo.ycmusics.vlcplayer.wav
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The library, browse, search, playlist and file jobs, run from MainActivity's view model against rclone WebDAV. */
@RunWith(RobolectricTestRunner::class)
class LibraryJobsTest {
    /**
     * JUnit makes a new instance for every test, so each test gets its own server and files.
     */
    private val server = WebDavServer()
    /**
     * The base URL gets a trailing slash here, so the app has to join it with paths that already
     * start with "/".
     */
    private val config = WebDavConfig(server.baseUrl + "/", server.user, server.password)
    /**
     * Set by `launch`; `tearDown` checks whether it was ever set, because a test may fail before
     * any launch.
     */
    private lateinit var app: AppHost.Launched
    private val songA = "/Pop/Song A.wav"
    /**
     * The index lists this path as `/Rock/Song%20B.wav`, and the assertions expect it decoded to
     * this form.
     */
    private val songB = "/Rock/Song B.wav"

    @After
    fun tearDown() {
        // Media3 keeps session ids process-wide: the service goes with the app, as Android would end it.
        if (::app.isInitialized) app.close()
        // Closed after the app, so the app's last requests still find a server.
        server.close()
    }

    private fun serveLibrary() {
        // One entry has a title, artist and plain path; the other has a percent-encoded path and
        // `size_bytes`, so both forms get parsed.
        server.put(
            "/track_list.json",
            """[{"name":"Song A.wav","path":"/Pop/Song A.wav","title":"Song A","artist":"Ann"},
               {"name":"Song B.wav","path":"/Rock/Song%20B.wav","size_bytes":42}]"""
        )
        // The system file mixes a top-level list that names a track by file name only with a
        // nested "system" object that uses a full path; both end up as full paths in state.
        server.put("/system_playlists.json", """{"Pop":["Song A.wav"],"system":{"Rock":["/Rock/Song B.wav"]}}""")
        server.put("/tester_playlists.json", """{"custom":{"Mine":["Song B.wav"]}}""")
        // Only Song A has a `.lrc` beside it, so a lyric sync always finds one track and misses
        // the other.
        server.put("/Pop/Song A.lrc", "[00:01.00]hello world\n[00:05.50]Second Line here")
        // `wav` is given a length in ms: Song A is 8 s long and Song B 2 s.
        server.put(songA, wav(8000))
        server.put(songB, wav(2000))
    }

    /** Saves this test's settings (the store is process-wide), then starts the app as the launcher does. */
    private fun launch(): AppHost.Launched = LyricsFixture.launch(config).also { app = it }

    private fun launchLoaded(): AppHost.Launched {
        // Files are served before the launch, so the app's first load already finds them.
        serveLibrary()
        // An explicit `loadLibrary` makes sure the index is loaded before the test's assertions
        // run.
        return launch().also { perform { loadLibrary() } }
    }

    /**
     * Runs a job as its control does and returns the status it ends with. Jobs that refresh the cached-track marks
     * may end on that mark count instead (it lands from another thread), so their tests look at state and files.
     */
    private fun perform(job: MainViewModel.() -> Unit): String? {
        // Clearing first stops a status left by an earlier job from ending the wait below at once.
        app.viewModel.clearStatusMessage()
        app.viewModel.job()
        // The job counts as done once it is no longer loading and has set either a status or an
        // error; the wait gives up after 20 s.
        AppHost.idleUntil(20_000, "job") { !app.state.isLoading && (app.state.statusMessage != null || app.state.errorMessage != null) }
        // Returns null when the job ended with an error and no status, which is how the failure
        // checks below tell a refusal from a success.
        return app.state.statusMessage
    }

    /** Types [query]; the looper's clock passes the debounce; waits for the list the search should show. */
    private fun search(query: String, vararg paths: String) {
        // The query is set first; the looper clock then moves 300 ms so the debounced search can
        // run.
        app.viewModel.setSearchQuery(query)
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        // The wait compares paths in order, so a result list with the right tracks in the wrong
        // order keeps it waiting.
        AppHost.idleUntil(10_000, "results of $query") { app.state.filteredTracks.map { it.path } == paths.toList() }
    }

    /** Changes server files through WebDAV once the app has listed (rclone caches listings). */
    private fun dav(block: suspend WebDavClient.() -> Unit) = runBlocking(Dispatchers.IO) { WebDavClient(config).block() }

    /**
     * Reads the custom playlists the app wrote back to the server's user file.
     */
    private fun remoteCustom() = parsePlaylists(server.file("/tester_playlists.json").readText()).custom

    /**
     * Reads the track paths in the server's current index, in index order.
     */
    private fun remoteTracks() = parseTrackList(server.file("/track_list.json").readText()).map { it.path }

    @Test
    fun testConnectionReportsReachAndRefusals() {
        launch()
        // A reachable server ends with an empty status, not null; null would mean the job ended
        // with an error.
        assertEquals("", perform { testConnection() })
        // `updateConfig` alone is enough for `testConnection` to use the edited values.
        app.viewModel.updateConfig(config.copy(password = "wrong"))
        assertEquals(null, perform { testConnection() })
        assertNotNull(app.state.errorMessage)
        // A blank password and a non-http scheme are each refused, and each has its own error
        // text.
        app.viewModel.updateConfig(config.copy(password = ""))
        perform { testConnection() }
        assertEquals("密码不能为空", app.state.errorMessage)
        app.viewModel.updateConfig(config.copy(baseUrl = "ftp://127.0.0.1"))
        perform { testConnection() }
        assertEquals("WebDAV 地址必须以 http:// 或 https:// 开头", app.state.errorMessage)
    }

    @Test
    fun loadLibraryShowsIndexAndPlaylistFiles() {
        // The library is served and loaded through `launchLoaded` before any assertion.
        launchLoaded()
        val state = app.state
        // The tracks came from `track_list.json`, not from a folder scan.
        assertEquals(LibrarySource.RemoteTrackList, state.librarySource)
        assertEquals(AppScreen.AllSongs, state.screen)
        assertEquals(listOf(songA, songB), state.filteredTracks.map { it.path })
        // `size_bytes` from the index reaches the second track.
        assertEquals(42L, state.tracks[1].sizeBytes)
        // "Pop" named its track by file name only, yet it resolves to the full path `/Pop/Song
        // A.wav`.
        assertEquals(mapOf("Pop" to listOf(songA), "Rock" to listOf(songB)), state.playlists.system)
        // The two built-in lists come first, even though the user file holds only "Mine"; the
        // favorites and recently-played tests below fill them.
        assertEquals(listOf("收藏", "最近播放", "Mine"), state.playlists.custom.keys.toList())
        assertEquals(listOf(songB), state.playlists.custom["Mine"])
        // Without a user file on the server, the locally cached lists seed it.
        dav { deleteRemoteFile("/tester_playlists.json") }
        perform { loadLibrary() }
        // `loadLibrary` rewrites the deleted user file from the lists cached in the app.
        assertEquals(listOf(songB), remoteCustom()["Mine"])
        // Without an index the cached library stays; a broken one is refused.
        dav { deleteRemoteFile("/track_list.json") }
        perform { loadLibrary() }
        // With no index on the server the loaded tracks stay; they are compared as a set, so their
        // order is not checked.
        assertEquals(setOf(songA, songB), app.state.tracks.map { it.path }.toSet())
        dav { writeRemoteText("/track_list.json", "{not json") }
        // Broken JSON ends the job with an error and no status, and the error message begins with
        // the prefix checked next.
        assertEquals(null, perform { loadLibrary() })
        assertTrue(app.state.errorMessage!!.startsWith("track_list.json 格式错误或读取失败："))
    }

    @Test
    fun rescanKeepsIndexWritesItBackAndRebuildsSystemPlaylists() {
        // The library is loaded first so the scan has an index to keep.
        launchLoaded()
        // This file is not found by the scan (see the note below), so it never shows up in any of
        // the lists checked.
        server.put("/New/Song C.wav", wav(1000))
        val index = server.file("/track_list.json").readText()
        // The hidden DAV namespace lets the scan list nothing, so only the old index remains, written back.
        perform { refreshByScan() }
        // The paths stay the same but the file's text changes, which shows the app wrote the index
        // back in its own form.
        assertNotEquals(index, server.file("/track_list.json").readText())
        assertEquals(LibrarySource.WebDavScan, app.state.librarySource)
        assertEquals(listOf(songA, songB), app.state.filteredTracks.map { it.path })
        assertEquals(listOf(songA, songB), remoteTracks())
        // The scan rebuilds the system playlists from what it found, and they come out empty both
        // on the server and in state.
        assertTrue(parsePlaylists(server.file("/system_playlists.json").readText()).system.isEmpty())
        assertTrue(app.state.playlists.system.isEmpty())
        // Custom playlists are not touched by a rescan.
        assertEquals(listOf(songB), app.state.playlists.custom["Mine"])
    }

    @Test
    fun bulkLyricSyncCachesSameFolderLrc() {
        launchLoaded()
        // The first sync caches Song A's lrc and misses Song B.
        assertEquals("歌词同步完成：同步 1 首，已有 0 首，未找到 1 首", perform { syncLyrics() })
        // The second sync counts Song A as already present, so nothing is fetched twice.
        assertEquals("歌词同步完成：同步 0 首，已有 1 首，未找到 1 首", perform { syncLyrics() })
    }

    @Test
    fun browseTabsAndPlaylists() {
        launchLoaded()
        // `vm` is a local copy used by the `show` helper below.
        val vm = app.viewModel
        // Each step is drawn (the looper runs) before its state is read.
        fun show(step: MainViewModel.() -> Unit) = vm.step().also { AppHost.idle() }
        show { setScreen(AppScreen.Playlists) }
        // The Playlists screen has a single section: the user's lists.
        val mine = app.state.playlistSections().single().playlists
        assertEquals(listOf("收藏", "最近播放", "Mine"), mine.map { it.name })
        // Index 2 is "Mine", after the two built-in lists.
        show { selectPlaylist(mine[2]) }
        assertTrue(app.state.showPlaylistTracks)
        assertEquals(listOf(songB), app.state.filteredTracks.map { it.path })
        show { showPlaylistList() }
        assertFalse(app.state.showPlaylistTracks)
        show { setScreen(AppScreen.SystemRecommendations) }
        val system = app.state.playlistSections().single()
        // The system-recommendations screen shows its own section with "Pop" and "Rock".
        assertEquals("系统推荐" to listOf("Pop", "Rock"), system.title to system.playlists.map { it.name })
        show { selectPlaylist(system.playlists[0]) }
        assertEquals(listOf(songA), app.state.filteredTracks.map { it.path })
        show { setScreen(AppScreen.AllSongs) }
        // Going back to All songs clears the selected playlist and lists every track again.
        assertEquals(null to listOf(songA, songB), app.state.selectedPlaylist to app.state.filteredTracks.map { it.path })
    }

    @Test
    fun searchTracksLyricsAndPlaylists() {
        launchLoaded()
        // The lyrics are cached first, so the search below can match lyric text.
        perform { syncLyrics() }
        // Matching ignores case: "rock b" returns only Song B, whose path holds both "Rock" and
        // "B".
        search("rock b", songB)
        // The query's spaces and case are ignored, and it matches Song A's lyric line.
        search(" second line ", songA)
        // `[00:05.50]` is 5 s plus 50 hundredths, that is 5500 ms.
        val hit = LyricSearchMatch("Second Line here", 5500)
        assertEquals(mapOf(songA to hit), app.state.lyricSearchMatches)
        // The row plays from the hit's time: the session's player gets its items at that position.
        val player = app.service!!.sessions.single().player
        // The listener records the position at each timeline change; the first record shows where
        // the new items start.
        val starts = mutableListOf<Long>()
        player.addListener(object : Player.Listener {
            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                starts += player.currentPosition
            }
        })
        // The third argument starts the track at the hit's time instead of at zero.
        app.viewModel.playTrack(app.state.filteredTracks[0], app.state.filteredTracks, hit.timeMs)
        // A known duration means the player has loaded the item.
        AppHost.idleUntil(20_000, "the player") { app.state.durationMs > 0 }
        // The first timeline change already sits at 5500 ms, so playback never began at 0.
        assertEquals(songA to 5500L, app.state.currentTrack?.path to starts.first())
        app.viewModel.setScreen(AppScreen.Playlists)
        // On the Playlists screen the query filters playlist names, ignoring case: "MI" keeps only
        // "Mine".
        app.viewModel.setSearchQuery("MI")
        assertEquals(listOf("Mine"), app.state.filteredPlaylistSections().single().playlists.map { it.name })
    }

    @Test
    fun favoriteIsSyncedToUserFile() {
        launchLoaded()
        val track = app.state.tracks[0]
        // The first toggle adds the track to the favorites list; the name in the status is the
        // file name.
        assertEquals("已收藏：Song A.wav", perform { toggleFavorite(track) })
        assertEquals(listOf(songA), remoteCustom()["收藏"])
        assertTrue(songA in app.state.favoriteNames())
        assertEquals("已取消收藏：Song A.wav", perform { toggleFavorite(track) })
        // Removing the last favorite leaves an empty list on the server; the key itself stays.
        assertEquals(emptyList<String>(), remoteCustom()["收藏"])
    }

    @Test
    fun addTrackToNewAndExistingPlaylist() {
        launchLoaded()
        val (a, b) = app.state.tracks
        app.viewModel.showAddToPlaylist(b)
        // The name is trimmed, so " Road " creates "Road".
        app.viewModel.updateNewPlaylistName(" Road ")
        assertEquals("已加入歌单并同步 WebDAV：Road", perform { addTrackToPlaylist(app.state.newPlaylistName) })
        // A successful add closes the dialog by clearing `addToPlaylistTrack`.
        assertEquals(null, app.state.addToPlaylistTrack)
        app.viewModel.showAddToPlaylist(a)
        perform { addTrackToPlaylist("Road") }
        // Each add goes to the end of the list, so B, added first, stays ahead of A.
        assertEquals(listOf(songB, songA), remoteCustom()["Road"])
        assertEquals(listOf(songB, songA), app.state.playlists.custom["Road"])
    }

    @Test
    fun renameAndDeleteCustomPlaylistRefusingProtectedNames() {
        launchLoaded()
        val vm = app.viewModel
        vm.setScreen(AppScreen.Playlists)
        // The favorites list is not offered for management.
        assertFalse(app.state.canManagePlaylist(PlaylistSummary("收藏", emptyList())))
        vm.showRenamePlaylist("Mine")
        vm.updateNewPlaylistName("Trip")
        // A rename moves the list's tracks under the new key and removes the old key from the
        // server file.
        assertEquals("已重命名歌单：Trip", perform { renamePlaylist() })
        assertEquals(listOf(songB), remoteCustom()["Trip"])
        assertFalse("Mine" in remoteCustom())
        vm.showRenamePlaylist("收藏")
        vm.updateNewPlaylistName("X")
        // A built-in list refuses a rename, and the refusal is reported as a status.
        assertEquals("歌单不能重命名：收藏", perform { renamePlaylist() })
        vm.showDeletePlaylist("最近播放")
        // A built-in list also refuses deletion.
        assertEquals("歌单不能删除：最近播放", perform { deletePlaylist() })
        vm.showDeletePlaylist("Trip")
        assertEquals("已删除歌单：Trip", perform { deletePlaylist() })
        // Only the two built-in lists remain, both on the server and in state.
        assertEquals(listOf("收藏", "最近播放"), remoteCustom().keys.toList())
        assertEquals(listOf("收藏", "最近播放"), app.state.playlists.custom.keys.toList())
    }

    @Test
    fun renameTrackFileMovesLrcAndRewritesIndexes() {
        launchLoaded()
        val vm = app.viewModel
        // The `.lrc` is written through WebDAV after the app has listed the folder (see `dav`).
        dav { writeRemoteText("/Rock/Song B.lrc", "x") }
        vm.showRenameTrackFile(app.state.tracks[1])
        vm.updateRenameTrackFileName("Song Z")
        // The new name has no extension; the app keeps `.wav`, as `newPath` below shows.
        perform { renameTrackFile() }
        val newPath = "/Rock/Song Z.wav"
        assertTrue(server.file(newPath).isFile && !server.file(songB).exists())
        // The lyric file moves along with the track and keeps its content.
        assertEquals("x", server.file("/Rock/Song Z.lrc").readText())
        assertFalse(server.file("/Rock/Song B.lrc").exists())
        // The index, the system list, the custom list and the UI all point to the new path.
        assertEquals(listOf(songA, newPath), remoteTracks())
        assertEquals(listOf(newPath), parsePlaylists(server.file("/system_playlists.json").readText()).system["Rock"])
        assertEquals(listOf(newPath), remoteCustom()["Mine"])
        assertEquals(listOf(songA, newPath), app.state.filteredTracks.map { it.path })
    }

    @Test
    fun deleteTrackFileRewritesIndexes() {
        launchLoaded()
        app.viewModel.showDeleteTrackFile(app.state.tracks[1])
        // The delete also takes the track out of the index and out of every playlist that held it.
        perform { deleteTrackFile() }
        assertFalse(server.file(songB).exists())
        assertEquals(listOf(songA), remoteTracks())
        // "Mine" held only Song B, so it becomes empty but is not removed.
        assertEquals(emptyList<String>(), remoteCustom()["Mine"])
        assertEquals(listOf(songA), app.state.filteredTracks.map { it.path })
        // The pending delete is cleared once the job ends.
        assertEquals(null, app.state.deleteTrackFile)
    }

    @Test
    fun playedTracksLeadTheRecentList() {
        launchLoaded()
        val (a, b) = app.state.tracks
        // Each play must move its track to the head of the recent list before the next one starts.
        for (track in listOf(a, b)) {
            app.viewModel.playTrack(track)
            AppHost.idleUntil(20_000, "recent") { app.state.playlists.custom["最近播放"]?.firstOrNull() == track.path }
        }
        // The newest play comes first.
        assertEquals(listOf(songB, songA), app.state.playlists.custom["最近播放"])
        // The server copy is written after the state changes, so it is waited for on its own.
        AppHost.idleUntil(10_000, "recent on server") { remoteCustom()["最近播放"] == listOf(songB, songA) }
    }
}
