/*
 * Tests the lyric jobs of the full player: a same-folder `.lrc` following playback, online
 * matching with a confirm dialog, pulling the server's latest file, auto-sync on play, and saving
 * an adjusted offset. Each test builds a `LyricsFixture` whose tracks are named "Artist - Title"
 * and writes candidate lyrics into the stub's lyrics directory. It drives the view model, waits on
 * `AppUiState` with `idleUntil`, and then compares state with the `.lrc` files on the server.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.LyricLine
import cn.prilezo.ycmusics.data.WebDavClient
import cn.prilezo.ycmusics.testing.ServiceStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The lyric jobs of the full player, run through MainActivity's view model against rclone and the lyric service stub. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
class LyricsJobsTest {
    /**
     * Two tracks share an artist and the word "Autumn" in their titles.
     */
    private val rain = "Lin Qiu - Autumn Rain.wav"
    private val boat = "Mei - Paper Boat.wav"
    private val leaf = "Lin Qiu - Autumn Leaf.wav"
    /**
     * `.lrc` files written into this directory under an "Artist - Title" name are what the online
     * lyric search can return.
     */
    private val service = ServiceStub.start().lyrics

    @Test
    fun sameFolderLrcFollowsPlaybackAndATappedLineSeeks() = LyricsFixture(
        rain, files = mapOf("/music/Lin Qiu - Autumn Rain.lrc" to "[ar:Lin Qiu]\n[00:00.00]Rain falls\n[00:01.00]On the leaves\n[09:59.00]Gone\n")
    ).use { f ->
        f.play(rain)
        // The `[ar:…]` tag line is not a lyric, so three timed lines remain.
        f.idleUntil("lyrics") { lyrics.size == 3 }
        assertEquals(listOf(LyricLine(0, "Rain falls"), LyricLine(1000, "On the leaves")), f.state.lyrics.take(2))
        // Paused between the second and third line, the second one is current.
        assertEquals(f.state.positionMs in 1000..598_999, f.state.currentLyricIndex == 1)

        f.vm.seekToLyric(2)
        // The current index changes at once, before the player reaches the new position.
        assertEquals(2, f.state.currentLyricIndex)
        f.idleUntil("the player at the line") { !isBuffering && positionMs == 599_000L }
        // The track is 600 s long and paused, so two seconds of clock neither move it nor end it.
        f.tick(2)
        assertEquals(2 to 599_000L, f.state.currentLyricIndex to f.state.positionMs)
        f.vm.seekTo(500)
        assertEquals(0, f.state.currentLyricIndex)
    }

    @Test
    fun refreshMatchesOnlineAndTheConfirmedMatchIsSavedNextToTheTrack() = LyricsFixture(boat, leaf, files = mapOf("/music/Mei - Paper Boat.lrc" to "[00:00.00]Old words\n")).use { f ->
        File(service, "Mei - Paper Boat.lrc").writeText("[00:00.00]Fold the paper\n[00:02.00]Let it sail\n")
        File(service, "Mei - Paper Ship.lrc").writeText("[00:00.00]Ship of paper\n")
        f.play(boat)
        // Before any refresh, the lyrics come from the `.lrc` beside the track on the server.
        f.idleUntil("server lyrics") { rawLyrics == "[00:00.00]Old words\n" }

        f.vm.refreshCurrentLyrics()
        f.idleUntil("match dialog") { lyricMatchDialog != null }
        // While the dialog is open, the found lyrics already show as a preview.
        assertEquals("Let it sail", f.state.lyrics[1].text)
        f.vm.dismissLyricMatchDialog()
        // Dismissing closes the dialog and brings back the server's lyrics.
        assertEquals(null to listOf(LyricLine(0, "Old words")), f.state.lyricMatchDialog to f.state.lyrics)

        f.vm.refreshCurrentLyrics()
        f.idleUntil("match dialog") { lyricMatchDialog != null }
        f.vm.editLyricMatchInfo()
        f.vm.updateLyricMatchTrack("Paper Plane")
        f.vm.startConfirmedLyricMatch()
        // A title with no candidate leaves the dialog open in its empty state.
        f.idleUntil("no match") { lyricMatchDialog?.isEmpty == true }
        f.vm.updateLyricMatchTrack("Paper Ship")
        f.vm.startConfirmedLyricMatch()
        // The dialog's text has lost its trailing newline.
        f.idleUntil("re-match") { lyricMatchDialog?.rawLyrics == "[00:00.00]Ship of paper" }
        // Cancelling the re-match brings back the lyrics shown before the first match.
        f.vm.dismissLyricMatchDialog()
        assertEquals(listOf(LyricLine(0, "Old words")), f.state.lyrics)
        f.vm.refreshCurrentLyrics()
        f.idleUntil("match dialog") { lyricMatchDialog != null }
        f.vm.editLyricMatchInfo()
        f.vm.updateLyricMatchTrack("Paper Ship")
        f.vm.startConfirmedLyricMatch()
        f.idleUntil("re-match") { lyricMatchDialog?.rawLyrics == "[00:00.00]Ship of paper" }
        // A second confirm while the dialog holds a result saves that result.
        f.vm.startConfirmedLyricMatch()
        // The server file is overwritten with the trimmed text.
        f.idleUntil("saved") { f.server.file("/music/Mei - Paper Boat.lrc").readText() == "[00:00.00]Ship of paper" }
        assertEquals(null to listOf(LyricLine(0, "Ship of paper")), f.state.lyricMatchDialog to f.state.lyrics)

        // Switching tracks while a refresh runs ends the refresh.
        f.vm.refreshCurrentLyrics()
        // Playing another track while the refresh is still running.
        f.vm.playTrack(f.state.tracks.first { it.name == leaf })
        f.idleUntil("refresh ended") { currentTrack?.name == leaf && !isRefreshingLyrics }
    }

    @Test
    fun pullTakesTheServersLatestLrc() = LyricsFixture("Ana - Blue Sky.wav", files = mapOf("/music/Ana - Blue Sky.lrc" to "[00:00.00]First take\n")).use { f ->
        f.play("Ana - Blue Sky.wav")
        f.idleUntil("lyrics") { lyrics == listOf(LyricLine(0, "First take")) }
        // The server file is changed behind the app, so only a pull can bring in the new text.
        runBlocking { WebDavClient(f.state.config).writeRemoteText("/music/Ana - Blue Sky.lrc", "[00:00.50]Second take\n") }

        f.vm.pullRemoteLyrics()
        // `[00:00.50]` is half a second, that is 500 ms.
        f.idleUntil("pulled lyrics") { lyrics == listOf(LyricLine(500, "Second take")) }
        assertEquals("已拉取服务器最新 LRC", f.state.statusMessage)
    }

    @Test
    fun autoSyncSavesOnlyAPerfectMatchAndMarksAMiss() = LyricsFixture("Kai - Night Train.wav", "Paper Crane.wav").use { f ->
        File(service, "Kai - Night Train.lrc").writeText("[00:00.00]Rails hum\n[00:03.00]Lights pass\n")
        // Plain text with no timestamps, stored under an artist the track's name does not carry.
        File(service, "Mei - Paper Crane.lrc").writeText("Fold the wings\nLet it fly\n")
        f.play("Kai - Night Train.wav")
        // The play alone triggers the sync, with no refresh call: an artist-and-title match is
        // saved beside the track.
        f.idleUntil("auto-saved lyrics") { f.server.file("/music/Kai - Night Train.lrc").isFile && lyrics.size == 2 }
        assertEquals("[00:00.00]Rails hum\n[00:03.00]Lights pass", f.server.file("/music/Kai - Night Train.lrc").readText())

        // Plain text found by title alone is no perfect match: nothing is saved, the track gets a miss mark.
        f.play("Paper Crane.wav")
        // The miss mark is keyed by the track's path.
        f.idleUntil("miss mark") { f.vm.lyricSyncStore.hasNegativeMark("/music/Paper Crane.wav") }
        assertFalse(f.server.file("/music/Paper Crane.lrc").exists())
    }

    @Test
    fun adjustedOffsetIsSavedAsShiftedTimestamps() = LyricsFixture("Bo - Tide.wav", files = mapOf("/music/Bo - Tide.lrc" to "[ti:Tide]\n[00:01.00]One\n[00:02.50]Two\n")).use { f ->
        f.play("Bo - Tide.wav")
        f.idleUntil("lyrics") { lyrics.size == 2 }
        f.vm.adjustLyricOffset(500)
        // Two steps of +500 ms make +1000 ms: 1000 → 2000 and 2500 → 3500.
        f.vm.adjustLyricOffset(500)
        assertEquals(listOf(2000L, 3500L), f.state.lyrics.map { it.timeMs })
        assertEquals("歌词偏移：+1.0s", f.state.statusMessage)

        f.vm.saveAdjustedLyrics()
        // The offset is written into the timestamps themselves.
        f.idleUntil("saved") { statusMessage == "歌词时间轴已保存" }
        // The `[ti:…]` tag is kept, and the times are written with three-digit milliseconds.
        assertEquals("[ti:Tide]\n[00:02.000]One\n[00:03.500]Two\n", f.server.file("/music/Bo - Tide.lrc").readText())
        // Once the times are saved into the file, the live offset goes back to zero.
        assertEquals(0L to listOf(2000L, 3500L), f.state.lyricOffsetMs to f.state.lyrics.map { it.timeMs })
    }
}
