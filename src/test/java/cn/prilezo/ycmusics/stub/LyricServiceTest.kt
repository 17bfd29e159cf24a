package cn.prilezo.ycmusics.stub

import cn.prilezo.ycmusics.data.AsrClient
import cn.prilezo.ycmusics.data.LyricServiceResolveResult
import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.WebDavConfig
import cn.prilezo.ycmusics.testing.ServiceStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The lyric service match (AsrClient through LyricSearchClient) against the stub of lrclib.net. */
@RunWith(RobolectricTestRunner::class)
class LyricServiceTest {
    private val lyrics = ServiceStub.start().lyrics
    private val client = AsrClient(WebDavConfig())

    private fun resolve(fileName: String) =
        client.resolve("https://dav.test/m/$fileName", Track(fileName, "/m/$fileName"), 200, false)

    @Test
    fun findsTimedLyricsForAKnownTrackAndNoneForAnUnknownOne() {
        File(lyrics, "Lin Qiu - Autumn Rain.lrc")
            .writeText("[ar:Lin Qiu]\n[length:03:20]\n[00:01.00]Rain falls\n[00:04.50]On the leaves\n")
        val timed = "[00:01.00]Rain falls\n[00:04.50]On the leaves"

        assertEquals(
            LyricServiceResolveResult(true, "Lin Qiu", "Autumn Rain", "", 200, "lrclib", 1.0, true, "timed", timed),
            resolve("01. Lin Qiu - Autumn Rain.flac")
        )
        assertEquals(false, resolve("Nobody - Unheard Tune.mp3")!!.matched)
    }

    @Test
    fun titleOnlyNamesFallBackToSearchAndPlainLyricsAreHalfConfident() {
        File(lyrics, "Mei - Paper Boat.lrc").writeText("Fold the paper\nLet it sail\n")
        val result = resolve("Paper Boat.mp3")!!
        assertEquals(listOf("plain", "Fold the paper\nLet it sail"), listOf(result.lyricsType, result.rawLyrics))
        assertEquals(0.5, result.confidence, 0.0)
    }
}
