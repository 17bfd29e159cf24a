/*
 * Tests the playback jobs in Robolectric with real-time audio: `PacedAudioTrack` plays written
 * frames only as wall time passes, and `tick`, `pass` and `until` move the main looper's clock
 * along with wall time so the players' progress and the app's polls keep pace. The tests cover
 * Media3 playback through the playback cache and play modes; VLC over HTTPS with audio focus and
 * notification controls; prefetching and cancelling it; saving and restoring state across a
 * relaunch; session metadata; and error retries. `start` serves the tracks, saves a config and
 * waits until the library is loaded, and every test starts with it except the prefetch-cancel
 * test, which uses a raw socket.
 */
package cn.prilezo.ycmusics

import android.app.NotificationManager
import android.content.ComponentName
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Looper
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import cn.prilezo.ycmusics.data.PlayMode
import cn.prilezo.ycmusics.data.PlaylistSummary
import cn.prilezo.ycmusics.data.SavedPlaybackState
import cn.prilezo.ycmusics.data.SettingsStore
import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.WebDavConfig
import cn.prilezo.ycmusics.playback.PlaybackCache
import cn.prilezo.ycmusics.playback.PlaybackConnection
import cn.prilezo.ycmusics.playback.prefetchPlaybackTracks
import cn.prilezo.ycmusics.testing.AppHost
import cn.prilezo.ycmusics.testing.WebDavServer
import cn.prilezo.ycmusics.vlcplayer.wav
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Credentials
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSystemClock

/**
 * The device's speaker. Robolectric's AudioTrack takes all audio at once, so a player would race through its
 * queue; this one plays the written frames in real time, as the player's clock runs, and takes at most 500 ms ahead.
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    /**
     * The AudioTrack this shadow stands in for, read for its play state, sample rate and frame
     * size.
     */
    @RealObject private lateinit var track: AudioTrack
    /**
     * `written` and `played` count frames; `at` is the wall-clock time in ms of the last update.
     */
    private var written = 0L
    private var played = 0L
    /**
     * Starts at 0, so the first update finds a large gap; the `minOf` with `written` still caps
     * `played`.
     */
    private var at = 0L

    private fun played(): Long {
        // Elapsed time turns into frames only while playing; for example, 20 ms at 44100 Hz is 882
        // frames, never more than were written.
        val now = System.nanoTime() / 1_000_000
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) played = minOf(written, played + (now - at) * track.sampleRate / 1000)
        // `at` moves on every call, paused or not, so time spent paused is never counted as
        // playback later.
        at = now
        return played
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int = synchronized(this) { played().toInt() }

    @Implementation
    override fun native_write_native_bytes(buffer: ByteBuffer, position: Int, size: Int, format: Int, blocking: Boolean): Int =
        synchronized(this) {
            val frame = track.format.frameSizeInBytes
            // At most half a second of frames, `sampleRate / 2`, may wait unplayed: at 44100 Hz
            // with 20000 frames waiting, only 2050 more are taken. The count is floored at 0 when
            // the queue is already over the limit.
            val frames = minOf(size / frame.toLong(), track.sampleRate / 2 - (written - played())).coerceAtLeast(0)
            // Returning fewer bytes than offered leaves the rest for the player to write again
            // later.
            written += frames
            (frames * frame).toInt()
        }
}

/**
 * The wall-clock ms at the previous `tick`, shared by every test in this file.
 */
private var clockAt = 0L

/**
 * Runs the main looper for a moment as a device's runs: its clock moves on as much as real time did (the players
 * play in real time) and each task takes a millisecond of it, so that no two events share a timestamp.
 */
private fun tick() {
    // The budget is the wall time since the last tick, between 0 and 100 ms; the first call, with
    // `clockAt` at 0, gets 100.
    val now = System.nanoTime() / 1_000_000
    var budget = (now - clockAt).coerceIn(0, 100)
    clockAt = now
    val main = shadowOf(Looper.getMainLooper())
    // Each task costs one ms of budget and one ms of clock; `budget--` is reached only while tasks
    // remain, so leaving the loop because the budget ran out leaves -1.
    while (!main.isIdle && budget-- > 0) {
        main.runOneTask()
        ShadowSystemClock.advanceBy(1, TimeUnit.MILLISECONDS)
    }
    // Any budget left moves the clock without tasks: 30 ms with 5 tasks gives idleFor(25).
    main.idleFor(budget.coerceAtLeast(0), TimeUnit.MILLISECONDS)
    // The short sleep gives real time to the players' own threads.
    Thread.sleep(10)
}

private fun pass(ms: Long) {
    val end = System.nanoTime() / 1_000_000 + ms
    // Ticks for `ms` of wall time.
    while (System.nanoTime() / 1_000_000 < end) tick()
}

/**
 * Ticks between checks until `done` holds, failing after 20 s.
 */
private fun until(what: String, done: () -> Boolean) = AppHost.idleUntil(20_000, what) { done().also { if (!it) tick() } }

/** The playback jobs, each driven through the view model MainActivity uses, against rclone WebDAV. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class PlaybackJobsTest {
    /**
     * A `var`, so the VLC test can swap in an HTTPS server.
     */
    private var server = WebDavServer()
    private val context get() = RuntimeEnvironment.getApplication()
    private lateinit var app: AppHost.Launched
    private val vm get() = app.viewModel
    private val state get() = app.state

    @After
    fun tearDown() {
        if (::app.isInitialized) app.close()
        server.close()
    }

    /** Serves [paths] (10 s WAVs unless [files] says else) in track_list.json, starts the app and saves the config. */
    private fun start(vararg paths: String, files: Map<String, ByteArray> = emptyMap()): List<Track> {
        // Each index entry takes its name from the last path segment and has no title or artist.
        server.put("/track_list.json", JSONArray(paths.map { JSONObject().put("name", it.substringAfterLast('/')).put("path", it) }).toString())
        paths.forEach { server.put(it, files[it] ?: wav(10_000)) }
        // Clears any saved playback, so the launch restores nothing from an earlier test.
        runBlocking { SettingsStore(context).savePlaybackState(SavedPlaybackState()) }
        app = AppHost.launch()
        vm.updateConfig(WebDavConfig(server.baseUrl, server.user, server.password, verifySsl = false))
        // The saved config is what loads the library, and the wait below checks for it.
        vm.saveConfig()
        until("library") { state.tracks.size == paths.size && !state.isLoading }
        return state.tracks
    }

    /**
     * Unescaped; where the cache is checked, the path is written percent-encoded instead.
     */
    private fun url(path: String) = server.baseUrl + path

    /** Waits until [path] plays, its length known (and with it whether the player can seek in it). */
    private fun playing(path: String) = until("playing $path") {
        // A known duration is the sign that the player has read the track's length.
        state.currentTrack?.path == path && state.isPlaying && state.positionMs > 0 && state.durationMs > 0
    }

    /** A MediaController of its own, as the system's media controls connect to the session. */
    private fun sessionController(): MediaController {
        // Built against the service's component, as a separate client would connect.
        val future = MediaController.Builder(context, SessionToken(context, ComponentName(context, PlaybackService::class.java))).buildAsync()
        until("session") { future.isDone }
        return future.get()
    }

    @Test
    fun job9_trackPlaysThroughTheServiceWithCredentialsIntoThePlaybackCache() {
        // A folder name with non-ASCII characters and a file name with a space test the URL
        // encoding.
        val (a) = start("/专辑/a b.wav", "/专辑/c.wav")
        vm.playTrack(a)
        playing(a.path)
        // `wav(10_000)` gives a 10 s track.
        assertEquals(10_000L, state.durationMs)
        pass(2000)
        // Two seconds of real play allow a wide 1–6 s window, because the start time varies.
        assertTrue("${state.positionMs}", state.positionMs in 1000L..6000L)
        // The playback connection holds Basic credentials for the saved user.
        assertEquals(Credentials.basic(server.user, server.password), PlaybackConnection.config.authHeader)
        // The cache key is the URL with the folder's UTF-8 bytes and the space percent-encoded.
        assertTrue(PlaybackCache.keys(context).contains(url("/%E4%B8%93%E8%BE%91/a%20b.wav")))
    }

    @Test
    fun job10_playPauseSeekNextPreviousInEachModeAndQueueJump() {
        val (a, b, c) = start("/m/a.wav", "/m/b.wav", "/m/c.wav")
        vm.playTrack(a)
        playing(a.path)
        vm.playPause()
        until("paused") { !state.isPlaying }
        // Seeking while paused lands exactly on 4000 ms.
        vm.seekTo(4000)
        until("seeked") { state.positionMs == 4000L }
        vm.playPause()
        playing(a.path)
        pass(2000)
        // After 2 s from 4000 ms the position must have moved on and still be short of the 10 s
        // end.
        assertTrue("${state.positionMs}", state.positionMs in 4001L..9000L)

        // Sequence stops at the ends, repeat all wraps.
        vm.next()
        playing(b.path)
        vm.previous()
        playing(a.path)
        // Previous on the first track in sequence mode stays on that track.
        vm.previous()
        pass(500)
        assertEquals(a.path, state.currentTrack?.path)
        vm.setPlayModeFromUi(PlayMode.RepeatAll)
        // Each mode change rebuilds the player's window a moment later; the user's next tap comes after it.
        pass(500)
        // Repeat all wraps both ways: back from a to c, forward from c to a.
        vm.previous()
        playing(c.path)
        vm.next()
        playing(a.path)

        // From repeat all, the cycle gives shuffle and then repeat one.
        vm.cyclePlayMode()
        assertEquals(PlayMode.Shuffle, state.playMode)
        pass(500)
        vm.next()
        // Shuffle must move off the current track.
        until("shuffled") { state.currentTrack?.path != a.path && state.isPlaying && state.positionMs > 0 }

        // Repeat one restarts the track.
        vm.cyclePlayMode()
        assertEquals(PlayMode.RepeatOne, state.playMode)
        pass(500)
        val current = state.currentTrack!!.path
        vm.seekTo(3000)
        // Next in repeat one restarts the track, so after 1 s the position is below 1.5 s even
        // though it was at 3 s.
        vm.next()
        pass(1000)
        assertEquals(current, state.currentTrack?.path)
        assertTrue("${state.positionMs}", state.positionMs < 1500L)

        val other = listOf(a, b, c).first { it.path != current }
        // A tap on a queue item that is not the current track plays that item.
        FullscreenQueueItemClick(current = false, viewModel = vm, item = other, queue = listOf(a, b, c)).invoke()
        playing(other.path)
    }

    @Test
    fun job11_vlcTracksPlayOverHttpsWithFocusAndNotificationAndTakeSeeksMedia3CannotDo() {
        server.close()
        server = WebDavServer(https = true)
        // `.ape` and `.wma` go to VLC; the `.flac` is 4096 bytes of one value, which no decoder
        // can read.
        val (a, b, c) = start("/v/a.ape", "/v/b.wma", "/v/c.flac", files = mapOf("/v/c.flac" to ByteArray(4096) { 7 }))
        val audio = shadowOf(context.getSystemService(AudioManager::class.java))
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        vm.playTrack(a)
        playing(a.path)
        // The engine is chosen by the track, with no setting involved.
        assertEquals(PlaybackEngine.Vlc, vm.playbackEngine)
        // VLC reads through a proxy, and the 10 s length still arrives.
        until("length through the proxy") { state.durationMs == 10_000L }
        val focus = audio.lastAudioFocusRequest.audioFocusRequest
        // 2001 is the id the app posts its notification under; the actions are previous, pause and
        // next.
        val notification = notifications.getNotification(2001)
        assertEquals(listOf("上一首", "暂停", "下一首"), notification.actions.map { it.title })

        // The notification's buttons reach the player through PlaybackActionReceiver and the bus.
        notification.actions[2].actionIntent.send()
        playing(b.path)
        notifications.getNotification(2001).actions[0].actionIntent.send()
        playing(a.path)
        notifications.getNotification(2001).actions[1].actionIntent.send()
        until("paused") { !state.isPlaying }
        // After a pause the middle action's title switches to play.
        assertEquals("播放", notifications.getNotification(2001).actions[1].title)

        // Media3 takes the .flac; VLC stops, gives up focus and its notification.
        vm.playTrack(c)
        until("vlc stopped") { vm.playbackEngine == PlaybackEngine.Media3 && notifications.getNotification(2001) == null }
        // The focus VLC gave up is the same request it took.
        assertEquals(focus, audio.lastAbandonedAudioFocusRequest)
        // Media3 can't read it, so it can't seek in it: VLC plays it from the seek target.
        until("media3 error") { state.errorMessage != null }
        // After the Media3 error, a seek hands the track to VLC at the seek target.
        vm.seekTo(5000)
        until("vlc and its notification") { vm.playbackEngine == PlaybackEngine.Vlc && notifications.getNotification(2001) != null }
        assertEquals(5000L, state.positionMs)
        // Resuming plays on from 5000 ms under VLC.
        vm.playPause()
        until("vlc plays on from there") { state.isPlaying && state.positionMs > 5000L }
    }

    @Test
    fun job29_nextTracksArePrefetchedAndMarkedCached() {
        // The first track outlasts the player's 180 s buffer, so only the prefetch reaches the next ones.
        val tracks = start("/p/a.wav", "/p/b.wav", "/p/c.wav", "/p/d.wav", files = mapOf("/p/a.wav" to wav(300_000)))
        assertEquals(emptySet<String>(), state.cachedTrackPaths)
        vm.playTrack(tracks[0])
        playing(tracks[0].path)
        pass(5000)
        // Prefetch reaches the next two tracks, b and c, but not d.
        until("prefetch") { PlaybackCache.isFullyCached(context, url("/p/c.wav")) }
        assertFalse(PlaybackCache.isFullyCached(context, url("/p/d.wav")))
        // The cached marks are refreshed by a library load.
        vm.loadLibrary()
        until("marks") { state.cachedTrackPaths.isNotEmpty() }
        // a is marked too, since it was cached while playing.
        assertEquals(setOf("/p/a.wav", "/p/b.wav", "/p/c.wav"), state.cachedTrackPaths)
    }

    @Test
    fun job29_aCancelledPrefetchEndsItsDownloadAtOnce() {
        // The server trickles a 16 MiB body a KiB at a time.
        ServerSocket(0).use { listener ->
            thread {
                // Reads header lines until the blank line that ends the request.
                listener.accept().use { socket ->
                    socket.getInputStream().bufferedReader().let { request -> while (!request.readLine().isNullOrEmpty()) Unit }
                    val body = socket.getOutputStream()
                    runCatching {
                        // It announces 16 shl 20 = 16 MiB; at 1 KiB every 10 ms, the full body
                        // would take about 168 s.
                        body.write("HTTP/1.1 200 OK\r\nContent-Length: ${16 shl 20}\r\n\r\n".toByteArray())
                        // `runCatching` ends the loop quietly once the client closes the socket.
                        while (true) body.write(ByteArray(1024)).also { body.flush(); Thread.sleep(10) }
                    }
                }
            }
            val config = WebDavConfig("http://127.0.0.1:${listener.localPort}", "u", "p")
            // Runs on its own scope, so it can be cancelled apart from the app.
            val prefetch = CoroutineScope(Dispatchers.IO).launch { prefetchPlaybackTracks(context, config, listOf(Track("a.wav", "/a.wav"))) }
            Thread.sleep(500)
            prefetch.cancel()
            // `withTimeoutOrNull` gives null only if the join takes longer than 5 s, so a non-null
            // result means the cancel stopped the download.
            assertTrue(runBlocking { withTimeoutOrNull(5000) { prefetch.join() } } != null)
        }
    }

    @Test
    fun job30_playbackStateIsSavedAndRestoredOnTheNextStart() {
        // A system playlist listing b and c; a is not in it.
        server.put("/system_playlists.json", """{"Mix":["/s/b.wav","/s/c.wav"]}""")
        val (_, b, c) = start("/s/a.wav", "/s/b.wav", "/s/c.wav")
        vm.setScreen(AppScreen.SystemRecommendations)
        vm.selectPlaylist(PlaylistSummary("Mix", state.playlists.system.getValue("Mix")))
        // The queue is the playlist's tracks, b and c.
        vm.playTrack(b, state.filteredTracks)
        playing(b.path)
        // From sequence, one cycle gives repeat all, as asserted after the relaunch.
        vm.cyclePlayMode()
        pass(1000)
        vm.playPause()
        until("paused") { !state.isPlaying }
        vm.seekTo(2500)
        until("seeked") { state.positionMs == 2500L }
        vm.setPlayerExpanded(true)
        // Gives the app time to save its state before closing.
        pass(1500)
        app.close()

        app = AppHost.launch()
        // The relaunch restores the track and the queue, with no play call.
        until("restored") { state.currentTrack == b && state.queue.isNotEmpty() }
        assertEquals(AppScreen.SystemRecommendations, state.screen)
        assertEquals("Mix", state.selectedPlaylist?.name)
        assertTrue(state.showPlaylistTracks)
        assertEquals(listOf(b, c), state.queue)
        assertEquals(PlayMode.RepeatAll, state.playMode)
        assertEquals(2500L, state.positionMs)
        assertTrue(state.playerExpanded)
        val session = sessionController()
        // `playbackState` 3 is Media3's `Player.STATE_READY`: the item is loaded, paused, at 2500
        // ms.
        until("loaded paused") { session.currentMediaItem?.mediaId == b.path && session.playbackState == 3 }
        assertFalse(session.playWhenReady)
        assertEquals(2500L, session.currentPosition)
    }

    @Test
    fun job31_currentLyricLineIsTheSessionTitleAndTheCoverItsArtwork() {
        // 2048 bytes counting up, distinct and over 1 KiB.
        val cover = ByteArray(2048) { it.toByte() }
        // The second line starts at 6 s.
        server.put("/n/a.lrc", "[00:00.00]第一行\n[00:06.00]第二行\n")
        server.put("/n/a.cover.jpg", cover)
        val (a) = start("/n/a.wav")
        val session = sessionController()
        vm.playTrack(a)
        playing(a.path)
        // The session's title follows the current lyric line.
        until("lyric title") { session.mediaMetadata.title == "第一行" }
        // The index gives no artist, yet the session's artist reads "a".
        assertEquals("a", session.mediaMetadata.artist)
        until("artwork") { session.mediaMetadata.artworkData?.contentEquals(cover) == true }
        // Six seconds of real play move the title on.
        until("next line") { session.mediaMetadata.title == "第二行" }
        assertArrayEquals(cover, session.mediaMetadata.artworkData)
        // A new player window (here for another play mode) keeps them.
        vm.cyclePlayMode()
        // Each mode change rebuilds the player window a moment later, and this waits for it.
        pass(1500)
        assertEquals("第二行", session.mediaMetadata.title)
        assertArrayEquals(cover, session.mediaMetadata.artworkData)
    }

    @Test
    fun job33_media3ErrorIsRetriedOncePerTrackAndReseeksAfterARangeError() {
        // bad.wav is bytes that no decoder can parse.
        val (a, bad) = start("/e/a.wav", "/e/bad.wav", files = mapOf("/e/bad.wav" to ByteArray(4096) { 1 }))
        vm.playTrack(bad)
        // The first error is retried once and shows a status, with no error message.
        until("retry") { state.statusMessage == "播放异常，正在重试：bad.wav" }
        assertNull(state.errorMessage)
        // The second failure shows the error code.
        until("failed") { state.errorMessage != null }
        assertEquals("播放失败：ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED", state.errorMessage)

        // The same error shortly after a seek is taken for a failed range read: one reseek.
        vm.playTrack(a)
        playing(a.path)
        // The seek comes right before playing bad.wav, so its error counts as coming shortly after
        // a seek.
        vm.seekTo(3000)
        vm.playTrack(bad)
        // That error is taken for a failed range read, and the app seeks again once.
        until("reseek") { state.statusMessage == "远端随机读取失败，正在重新定位播放..." }
        until("failed again") { state.errorMessage != null }
        // After the one reseek, the same error is reported.
        assertEquals("播放失败：ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED", state.errorMessage)
    }
}
