/*
 * Builds minimal ID3v2 and FLAC byte images in memory and checks that CoverArtProbe finds their
 * embedded pictures by reading ranges from a real WebDAV server. The id3, apic and flac helpers
 * are also used by CoverRulesTest, which feeds the same bytes to EmbeddedArtScanner directly. The
 * probe sees the file only through a ByteRangeReader wrapping WebDavClient.readRange.
 */
package cn.prilezo.ycmusics.media

import cn.prilezo.ycmusics.data.WebDavClient
import cn.prilezo.ycmusics.data.WebDavConfig
import cn.prilezo.ycmusics.testing.WebDavServer
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** An ID3v2 tag ([major] 2..4) holding [frames] (id to body), followed by some audio bytes. */
internal fun id3(major: Int, vararg frames: Pair<String, ByteArray>): ByteArray {
    // Sync-safe integers keep 7 bits per byte with the top bit clear; for example, 150 becomes 00
    // 00 01 16.
    fun syncSafe(n: Int) = byteArrayOf((n shr 21 and 0x7f).toByte(), (n shr 14 and 0x7f).toByte(), (n shr 7 and 0x7f).toByte(), (n and 0x7f).toByte())
    val body = frames.fold(ByteArray(0)) { acc, (id, data) ->
        val size = when (major) {
            // v2.2 frames have 3-character ids and a 3-byte big-endian size, so the int's top byte
            // is dropped.
            2 -> ByteBuffer.allocate(4).putInt(data.size).array().copyOfRange(1, 4)
            // v2.3 uses a plain 4-byte big-endian size plus two flag bytes. v2.4 (else) uses a
            // sync-safe size instead.
            3 -> ByteBuffer.allocate(4).putInt(data.size).array() + byteArrayOf(0, 0)
            else -> syncSafe(data.size) + byteArrayOf(0, 0)
        }
        // Frames are joined in argument order, so a test can place the wanted picture after
        // others.
        acc + id.toByteArray() + size + data
    }
    // The header is ID3, the major version, revision 0, flags 0 and the sync-safe body size. The
    // 64 bytes of 0x55 come after the tag and are not counted in it, which CoverRulesTest relies
    // on through tag.size - 64.
    return "ID3".toByteArray() + byteArrayOf(major.toByte(), 0, 0) + syncSafe(body.size) + body + ByteArray(64) { 0x55 }
}

/** An APIC body (v2.3/2.4 layout; [shortFormat] gives the v2.2 PIC layout). */
internal fun apic(type: Int, image: ByteArray, shortFormat: Boolean = false): ByteArray =
    byteArrayOf(0) + (if (shortFormat) "PNG".toByteArray() else "image/png\u0000".toByteArray()) +
        byteArrayOf(type.toByte()) + "d\u0000".toByteArray() + image

/** A FLAC head: STREAMINFO, then one PICTURE block per image (an empty one is invalid). */
internal fun flac(vararg images: ByteArray): ByteArray {
    // The STREAMINFO header byte 0 means type 0 without the last-block bit, followed by the 3-byte
    // length 34 and 34 zero bytes.
    var out = "fLaC".toByteArray() + byteArrayOf(0, 0, 0, 34) + ByteArray(34)
    images.forEachIndexed { index, image ->
        val mime = "image/jpeg".toByteArray()
        // The PICTURE body is type 3, MIME length and text, description length 0, four zero ints
        // (16 bytes), then data length and data. The 32 counts the eight 4-byte fields.
        val block = ByteBuffer.allocate(32 + mime.size + image.size).putInt(3).putInt(mime.size).put(mime)
            .putInt(0).put(ByteArray(16)).putInt(image.size).put(image).array()
        // Only the final block sets the last-metadata-block bit (0x80), and 6 is the PICTURE block
        // type.
        val last = if (index == images.lastIndex) 0x80 else 0
        out += byteArrayOf((last or 6).toByte()) + ByteBuffer.allocate(4).putInt(block.size).array().copyOfRange(1, 4) + block
    }
    return out + ByteArray(64)
}

class CoverArtProbeTest {
    @Test
    fun embeddedCoversAreFoundThroughRangeReadsOfServedFiles() = WebDavServer().use { server ->
        val front = ByteArray(150_000) { (it % 251).toByte() }
        // The front cover lies past the first 128 KiB read, so the probe reads a second range.
        val mp3 = server.put("/a/t.mp3", id3(3, "TIT2" to byteArrayOf(0, 65), "APIC" to apic(0, byteArrayOf(1, 2)), "APIC" to apic(3, front)))
        val flacFile = server.put("/a/t.flac", flac(byteArrayOf(9, 8, 7)))
        val client = WebDavClient(WebDavConfig(server.baseUrl, server.user, server.password))
        // The reader is built as loadCoverArt builds it.
        fun probe(path: String, size: Long?) = runBlocking {
            CoverArtProbe(object : ByteRangeReader {
                // Any exception from readRange becomes null, which is how the probe learns a range
                // could not be read.
                override suspend fun read(from: Long, to: Long): ByteArray? = runCatching { client.readRange(path, from, to) }.getOrNull()
            }, size).probe()
        }

        // The real file length is passed, giving the probe the limit for its range reads.
        val id3Art = (probe("/a/t.mp3", mp3.length()) as CoverProbeResult.Found).art
        assertArrayEquals(front, id3Art.imageBytes)
        assertEquals("image/png", id3Art.mimeType)
        val flacArt = (probe("/a/t.flac", flacFile.length()) as CoverProbeResult.Found).art
        assertArrayEquals(byteArrayOf(9, 8, 7), flacArt.imageBytes)
        assertEquals("image/jpeg", flacArt.mimeType)
        // With no file and no size the first read yields null, and the probe reports
        // range_unavailable instead of throwing.
        assertEquals(CoverProbeResult.Unsupported("range_unavailable"), probe("/a/missing.mp3", null))
    }
}
