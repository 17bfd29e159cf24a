/*
 * Checks, under Robolectric, the data package's pure helpers and then MusicRepository. The helpers
 * covered are playlist JSON, track key lookup, LRC lyrics, lyric search contexts and WebDAV URL
 * building. The first five tests pass literal input and compare whole results, so any change in
 * ordering, trimming or decoding shows up as a mismatch. The last three build a MusicRepository on
 * the Robolectric Application. The migration test writes a version-1 table into yc_music.db before
 * the repository opens it, so the repository must find its database under that name.
 */
package cn.prilezo.ycmusics.data

import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The parsing and path rules the library jobs rest on, and the schema migrations. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    @Test
    fun parsePlaylistsReadsTopLevelNestedAndReservedKeys() {
        val playlists = parsePlaylists(
            "\uFEFF" + """{"所有歌曲":[],"all":["x"],"Chill":[" a.mp3 ",""],"recommended":{"Hot":["b"]},
                "我的歌单":{"Mine":["c"]},"custom":{"Other":["d"]},"mine":"no object","note":"no array"}"""
        )
        // An empty 所有歌曲 still wins over "all"; reserved keys and non-arrays make no playlist.
        assertEquals(emptyList<String>(), playlists.all)
        // Chill's entry is trimmed and its empty string is dropped.
        assertEquals(mapOf("Chill" to listOf("a.mp3"), "Hot" to listOf("b")), playlists.system)
        assertEquals(mapOf("Mine" to listOf("c"), "Other" to listOf("d")), playlists.custom)
        // A round trip through toCompatibleJson must give back the same system and custom maps.
        val reread = parsePlaylists(playlists.toCompatibleJson())
        assertEquals(playlists.system to playlists.custom, reread.system to reread.custom)
        // toCustomJson writes no system playlists, so parsing it yields an empty system map.
        assertEquals(emptyMap<String, List<String>>(), parsePlaylists(playlists.toCustomJson()).system)
    }

    @Test
    fun trackKeyResolverMapsNamesAndPathsToTrackPaths() {
        // The third track's stored path holds a percent escape, yet the expected key is decoded:
        // /c/y%2520z.mp3 decodes to /c/y%20z.mp3 and then to /c/y z.mp3.
        val tracks = listOf(Track("x.mp3", "/a/x.mp3"), Track("x.mp3", "/b/x.mp3"), Track("y z.mp3", "/c/y%20z.mp3"))
        // The final /a/x.mp3 repeats a key already produced by the first x.mp3, and the expected
        // list holds it once, so repeated keys are dropped.
        val keys = TrackKeyResolver(tracks)
            .resolveSongKeys(listOf("x.mp3", "x.mp3", "/c/y%2520z.mp3", "/gone%20away.mp3", "  ", "/a/x.mp3"))
        // Same-named files are taken in order, encoded paths match, unknown entries stay, blanks go.
        assertEquals(listOf("/a/x.mp3", "/b/x.mp3", "/c/y z.mp3", "/gone away.mp3"), keys)
    }

    @Test
    fun parseLrcExpandsStampsScalesFractionsAndSorts() {
        val lines = parseLrc("[ti:Song]\n[00:10.5][01:02.34]chorus\n[00:01.123] first \nno stamp\n[00:03]")
        // [00:10.5] gives 10500 ms (one digit is tenths), [01:02.34] gives 62340 (two digits are
        // hundredths) and [00:01.123] gives 1123. [ti:Song] and the unstamped line yield nothing,
        // and the output is sorted by time, not input order.
        assertEquals(
            listOf(LyricLine(1123, "first"), LyricLine(3000, ""), LyricLine(10500, "chorus"), LyricLine(62340, "chorus")),
            lines
        )
    }

    @Test
    fun lyricSearchContextsCleanTheFileNameInPriorityOrder() {
        val contexts = lyricSearchContexts(Track("01. Jay/Lin - Song feat. X [FLAC].mp3", "/p"), 200)
            .map { it.artistName to it.trackName }
        // The order is: artist and title split at " - ", then the artist with / turned into a
        // space, then the title without feat., then title-only variants, and last the whole
        // cleaned stem as the title. The 01. prefix, [FLAC] and .mp3 are gone from every entry.
        assertEquals(
            listOf(
                "Jay/Lin" to "Song feat. X",
                "Jay Lin" to "Song feat. X",
                "Jay/Lin" to "Song",
                "" to "Song feat. X",
                "" to "Song",
                "" to "Jay/Lin - Song feat. X"
            ),
            contexts
        )
        // With no " - " separator the artist is empty and the underscore becomes a space.
        assertEquals("" to "Live Song", defaultLyricSearchContext(Track("Live_Song.mp3", "/p")).let { it.artistName to it.trackName })
    }

    @Test
    fun webDavUrlsAndPathsAreEncodedOnceAndDecodedFully() {
        // The space and the non-ASCII character are percent-encoded as UTF-8 octets, and the root
        // keeps its /dav path.
        assertEquals("http://h:1/dav/a%20b/%E6%AD%8C.mp3", buildWebDavUrl("http://h:1/dav", "/a b/歌.mp3"))
        // A path already under the root's own path is not prefixed twice.
        assertEquals("http://h:1/dav/a%20b.mp3", buildWebDavUrl("http://h:1/dav/", "/dav/a%20b.mp3"))
        // The missing slash between root and path is added, and the empty segment from // is
        // collapsed.
        assertEquals("http://h:1/x/y.mp3", buildWebDavUrl("http://h:1", "x//y.mp3"))
        // Decoding repeats: %252520 becomes %2520, then %20, then a space after three passes.
        assertEquals("/a b", normalizeWebDavPath("/a%252520b"))
        // %25252520 goes through the same three passes only to %20 and stays there, so decoding
        // stops after three passes.
        assertEquals("/a%20b", normalizeWebDavPath("/a%25252520b"))
        // An invalid escape leaves the path unchanged instead of throwing.
        assertEquals("/bad%zz", normalizeWebDavPath("/bad%zz"))
    }

    @Test
    fun migrationsOpenAVersionOneDatabase() {
        val context = RuntimeEnvironment.getApplication()
        // The file is made at the app's own database path, with its folder, so the repository
        // opens it instead of creating a new one.
        val file = context.getDatabasePath("yc_music.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE tracks (name TEXT NOT NULL PRIMARY KEY, path TEXT NOT NULL, " +
                    "qualityLabel TEXT NOT NULL, qualityDetail TEXT NOT NULL, rawJson TEXT NOT NULL)"
            )
            // A blank path is the case the 4 -> 5 migration must fill in.
            db.execSQL("INSERT INTO tracks VALUES ('Old.mp3', '', '标准', 'MP3', '{}')")
            db.execSQL("INSERT INTO tracks VALUES ('Kept.flac', '/a/Kept.flac', '无损', 'FLAC', '{}')")
            // Version 1 makes the repository's open run every migration from 1 up.
            db.version = 1
        }
        // The repository is called through runBlocking on Dispatchers.IO, off the main thread. The
        // result is sorted by name because row order is not part of the check.
        val tracks = runBlocking(Dispatchers.IO) { MusicRepository(context).loadCachedLibrary() }.tracks
        // A blank path becomes "/" + name when path turns into the primary key (4 -> 5).
        assertEquals(
            listOf(Track("Kept.flac", "/a/Kept.flac", "无损", "FLAC", rawJson = "{}"), Track("Old.mp3", "/Old.mp3", "标准", "MP3", rawJson = "{}")),
            tracks.sortedBy { it.name }
        )
    }

    @Test
    fun localRulesOfTheLibraryEdits() {
        val repository = MusicRepository(RuntimeEnvironment.getApplication())
        // No server is expected at this loopback port, so requests to it cannot succeed.
        val offline = WebDavConfig("http://127.0.0.1:1", "u", "p")
        val tracks = listOf(Track("A.mp3", "/d/A.mp3"), Track("B.mp3", "/d/B.mp3"))
        // A rename onto another library file is refused before the server is asked.
        try {
            // Renaming A to B clashes with tracks[1]. The message names B.mp3, so the new name
            // takes A's .mp3 extension.
            runBlocking(Dispatchers.IO) { repository.renameTrackFile(offline, tracks[0], "B", tracks, Playlists()) }
            fail("clash accepted")
        } catch (error: WebDavException) {
            assertEquals("曲库中已存在同名文件：B.mp3", error.message)
        }
        // Without a server the edit still stands locally, and the Room row (same id everywhere) backs the cache file.
        val (playlists, synced) = runBlocking(Dispatchers.IO) { repository.setFavorite(tracks[1], Playlists(), true, offline.copy(password = "")) }
        // false means the edit was not written to the server.
        assertFalse(synced)
        // With the cache file gone, loadCachedLibrary must read the favorites from the database.
        repository.playlistCacheFile.delete()
        val cached = runBlocking(Dispatchers.IO) { repository.loadCachedLibrary() }.playlists.custom["收藏"]
        // setFavorite stores the track's path, not its name, in the 收藏 custom playlist.
        assertEquals(listOf("/d/B.mp3"), playlists.custom["收藏"])
        assertEquals(playlists.custom["收藏"], cached)
    }

    @Test
    fun settingsStoreTrimsConfigAndKeepsTheCacheFloor() {
        val repository = MusicRepository(RuntimeEnvironment.getApplication())
        runBlocking(Dispatchers.IO) {
            // Surrounding spaces and the URL's trailing slash go on save, while the password is
            // stored as given.
            repository.saveWebDavConfig(WebDavConfig(" http://host/dav/ ", " user ", "pw", verifySsl = false))
            repository.savePlaybackCacheMaxBytes(0)
            assertEquals(WebDavConfig("http://host/dav", "user", "pw", false), repository.webDavConfig.first())
            // Saving 0 reads back as 536870912 bytes (512 MiB), the floor the value is raised to.
            assertEquals(536870912L, repository.playbackCacheMaxBytes.first())
        }
    }
}
