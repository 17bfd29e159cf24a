/*
 * Checks EmbeddedArtScanner on byte arrays made by the id3, apic and flac helpers, and covers the
 * pure rules for cover sidecar names and online cover matching. The scanner returns Found, None,
 * NeedMore with a byte count, or Unsupported with a reason. Each assertion casts to the case it
 * expects, so any other case fails the test.
 */
package cn.prilezo.ycmusics.media

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CoverRulesTest {
    private fun found(bytes: ByteArray) = (EmbeddedArtScanner.scan(bytes) as ArtScanResult.Found).art.imageBytes

    @Test
    fun scannerTellsContainersApart() {
        // Sixteen zero bytes are appended so only the magic bytes, not a short length, decide the
        // reason.
        fun reason(head: String) = (EmbeddedArtScanner.scan(head.toByteArray() + ByteArray(16)) as ArtScanResult.Unsupported).reason
        assertEquals("too_short", (EmbeddedArtScanner.scan(byteArrayOf(1, 2)) as ArtScanResult.Unsupported).reason)
        assertEquals("mp4_needs_trailer", reason("\u0000\u0000\u0000\u0020ftypM4A "))
        assertEquals("ogg_not_supported", reason("OggS"))
        assertEquals("wav_no_embedded_art", reason("RIFF"))
        assertEquals("unknown_container", reason("MThd"))
        // An ID3 major version of 5 is refused, with the version named in the reason.
        assertEquals("id3v2_5", reason("ID3\u0005\u0000\u0000\u0000\u0000\u0000\u0000"))
        // A valid tag with no picture frame gives None, not Unsupported.
        assertEquals(ArtScanResult.None, EmbeddedArtScanner.scan(id3(3, "TIT2" to byteArrayOf(0, 65))))
    }

    @Test
    fun id3PrefersTheFrontCoverInEveryVersion() {
        val other = byteArrayOf(1)
        val front = byteArrayOf(3, 3)
        assertArrayEquals(front, found(id3(3, "APIC" to apic(0, other), "APIC" to apic(3, front), "APIC" to apic(6, other))))
        assertArrayEquals(front, found(id3(4, "APIC" to apic(3, front), "APIC" to apic(0, other))))
        // v2.2 uses PIC with a 3-letter image format in place of a MIME string.
        assertArrayEquals(front, found(id3(2, "PIC" to apic(3, front, shortFormat = true))))
        // A tag longer than the bytes at hand asks for the whole tag.
        val tag = id3(3, "APIC" to apic(3, ByteArray(5000)))
        // tag.size - 64 is the whole tag including its 10-byte header, since id3 appends 64 bytes
        // after it. The 1000 bytes at hand fall short of that.
        assertEquals(ArtScanResult.NeedMore(tag.size - 64), EmbeddedArtScanner.scan(tag.copyOf(1000)))
    }

    @Test
    fun flacSkipsAnInvalidPictureAndAsksForACutBlock() {
        // The first PICTURE has empty data and is skipped, and the second one's single byte is
        // returned.
        assertArrayEquals(byteArrayOf(5), found(flac(ByteArray(0), byteArrayOf(5))))
        val big = flac(ByteArray(4_000_000))
        // The picture block runs past the cap, so the request stops at MAX_SCAN_BYTES instead of
        // the block's end.
        assertEquals(ArtScanResult.NeedMore(EmbeddedArtScanner.MAX_SCAN_BYTES), EmbeddedArtScanner.scan(big.copyOf(100)))
    }

    @Test
    fun sidecarsAreTrackNamedThenFolderWide() {
        // Order is the track-named file first, then cover.jpg and folder.jpg in the same folder.
        assertEquals(listOf("a/b.cover.jpg", "a/cover.jpg", "a/folder.jpg"), coverSidecarCandidates("a/b.flac"))
        // A name with no folder yields only the track-named candidate.
        assertEquals(listOf("b.cover.jpg"), coverSidecarCandidates("b.flac"))
        // Only the last extension is replaced, so inner dots stay.
        assertEquals("a/b.c.cover.jpg", coverSidecarWritePath("a/b.c.flac"))
    }

    @Test
    fun bestOnlineCoverPicksTheMatchAndRefusesAPoorOne() {
        val live = OnlineCoverCandidate("晴天 (Live)", "周杰伦", "u1")
        val exact = OnlineCoverCandidate("晴天", "周杰伦", "u2")
        val otherSong = OnlineCoverCandidate("稻香", "周杰伦", "u3")
        // Given worst first, the exact match still wins with a score of 1.0 over the (Live)
        // variant.
        val best = bestOnlineCover(listOf(otherSong, live, exact), "晴天", "周杰伦")!!
        assertEquals("u2", best.candidate.artworkUrl)
        assertEquals(1.0, best.score, 0.0)
        // Without the exact match, the (Live) title is still accepted.
        assertEquals("u1", bestOnlineCover(listOf(live, otherSong), "晴天", "周杰伦")!!.candidate.artworkUrl)
        // Another song by the same artist is refused.
        assertNull(bestOnlineCover(listOf(otherSong), "晴天", "周杰伦"))
        // The same title by another artist is refused too.
        assertNull(bestOnlineCover(listOf(OnlineCoverCandidate("Yesterday", "Someone Else", "u4")), "Yesterday", "The Beatles"))
        // The term is artist then title, trimmed, and a blank artist leaves just the title.
        assertEquals("周杰伦 晴天", coverSearchTerm(" 晴天 ", "周杰伦"))
        assertEquals("晴天", coverSearchTerm("晴天", " "))
    }
}
