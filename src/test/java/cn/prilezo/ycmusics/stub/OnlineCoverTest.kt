package cn.prilezo.ycmusics.stub

import cn.prilezo.ycmusics.media.OnlineCoverClient
import cn.prilezo.ycmusics.media.bestOnlineCover
import cn.prilezo.ycmusics.testing.ServiceStub
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Online cover search against the stub of itunes.apple.com. */
@RunWith(RobolectricTestRunner::class)
class OnlineCoverTest {
    private val covers = ServiceStub.start().covers

    @Test
    fun picksTheMatchingSongAndFetchesItsArtwork() {
        val art = byteArrayOf(-1, -40, -1, -32, 1, 2, 3)
        File(covers, "Coral Band Covers").mkdir()
        File(covers, "Coral Band Covers/Various - Blue Sky.jpg").writeBytes(byteArrayOf(9))
        File(covers, "Coral Reef").mkdir()
        File(covers, "Coral Reef/Coral Band - Blue Sky.jpg").writeBytes(art)
        val client = OnlineCoverClient()

        val candidates = client.search("Coral Band", "Blue Sky")
        val best = bestOnlineCover(candidates, "Blue Sky", "Coral Band")!!

        assertEquals(2, candidates.size)
        assertEquals("Coral Band" to "Blue Sky", best.candidate.artistName to best.candidate.trackName)
        assertArrayEquals(art, client.fetchArtwork(best.candidate.artworkUrl))
        assertNull(bestOnlineCover(client.search("Nobody", "Unheard Tune"), "Unheard Tune", "Nobody"))
    }
}
