/*
 * Checks that the full player finds a track's cover from three sources and shows it: a sidecar
 * `.cover.jpg` on the WebDAV server, an image in the stub's covers directory found by the online
 * search, and an APIC frame inside an MP3's ID3 tag. Each test plays a track through
 * `LyricsFixture` and waits with `shown` until the UI's cover bytes equal the expected image. It
 * then checks what was written to the server, the cover store and the media session. Every image
 * is seeded noise, so a byte-for-byte compare tells the sources apart.
 */
package cn.prilezo.ycmusics

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import cn.prilezo.ycmusics.testing.ServiceStub
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The cover jobs of the full player, through MainActivity's view model against rclone and the iTunes stub. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoverJobsTest {
    /**
     * Images written into this directory under an "Artist - Title.jpg" name are what the online
     * cover search can return in these tests.
     */
    private val covers = ServiceStub.start().covers

    /** A 48x48 JPEG of noise from [seed] (over the 1 KiB a sidecar needs). */
    private fun image(seed: Int): ByteArray {
        // The Random is seeded, so the same seed gives the same pixels and the same JPEG bytes,
        // while seeds 3, 5, 7, 11 and 13 each give a different image.
        val random = java.util.Random(seed.toLong())
        // Setting the top byte to 0xff makes every pixel opaque, so only the random colour
        // channels vary.
        val bitmap = Bitmap.createBitmap(IntArray(48 * 48) { random.nextInt() or (0xff shl 24) }, 48, 48, Bitmap.Config.ARGB_8888)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    /** An MP3 head: an ID3v2.3 tag whose APIC frame holds [art] as front cover, then no audio. */
    private fun taggedMp3(art: ByteArray): ByteArray {
        // APIC body as ID3v2.3 lays it out: text encoding 0, the MIME type ending in a zero byte,
        // picture type 3 (front cover), an empty description ending in a zero byte, then the image
        // data.
        val apic = byteArrayOf(0) + "image/jpeg\u0000".toByteArray() + byteArrayOf(3, 0) + art
        // Frame header: the four-letter id, the body size as a plain big-endian int (ByteBuffer's
        // default order), then two zero flag bytes.
        val tag = "APIC".toByteArray() + ByteBuffer.allocate(4).putInt(apic.size).array() + byteArrayOf(0, 0) + apic
        // The tag size is syncsafe, four bytes of 7 bits each with the high bits first (shifts 21,
        // 14, 7, 0); for a 300-byte frame that gives 0, 0, 2, 44, because 300 = 2 × 128 + 44.
        val size = ByteArray(4) { (tag.size shr (21 - 7 * it) and 0x7f).toByte() }
        // "ID3", version 3.0 and zero flags form the 10-byte header; the 512 zero bytes after the
        // tag stand where audio would be, and they are not counted in the size.
        return "ID3".toByteArray() + byteArrayOf(3, 0, 0) + size + tag + ByteArray(512)
    }

    /**
     * A null `coverArtBytes` makes the safe call yield null, which is not `true`, so the wait goes
     * on until the expected bytes appear.
     */
    private fun LyricsFixture.shown(what: String, art: ByteArray) = idleUntil(what) { coverArtBytes?.contentEquals(art) == true }

    @Test
    fun coverComesFromASidecarElseOnlineOrFromTheTagAndReachesTheMediaSession() {
        // Three seeds give three different images, so each assertion can only pass when the cover
        // came from the source it names.
        val (beside, online, tagged) = listOf(image(3), image(5), image(7))
        // The online match is written before the fixture starts, because the search for "Ann -
        // Online" runs as soon as that track plays.
        File(covers, "Ann - Online.jpg").writeBytes(online)
        LyricsFixture(
            "Ann - Beside.wav", "Ann - Online.wav", "Ann - Tagged.mp3",
            files = mapOf("/music/Ann - Beside.cover.jpg" to beside, "/music/Ann - Tagged.mp3" to taggedMp3(tagged))
        ).use { f ->
            f.play("Ann - Beside.wav")
            // The sidecar sits beside the track under the track's name with `.cover.jpg` in place
            // of `.wav`.
            f.shown("sidecar cover", beside)
            // `single()` also asserts that the service holds exactly one session.
            val session = f.app.service!!.sessions.single().player
            // The same bytes must reach the session's current media item as artwork, not only the
            // UI state.
            f.idleUntil("artwork in the session") { session.currentMediaItem?.mediaMetadata?.artworkData.contentEquals(beside) }

            // A sure online match is shown, cached and saved next to the track.
            f.play("Ann - Online.wav")
            f.shown("online cover", online)
            // The save to the server finishes after the cover is shown, so the test waits for the
            // file before reading it.
            f.idleUntil("saved online cover") { f.server.file("/music/Ann - Online.cover.jpg").isFile }
            assertArrayEquals(online, f.server.file("/music/Ann - Online.cover.jpg").readBytes())
            // The cover store is keyed by the track's path, so the cached copy belongs to the
            // `.wav` track and not to the saved `.jpg` path.
            assertArrayEquals(online, f.vm.coverArtStore.read("/music/Ann - Online.wav")!!.bytes)

            // The MP3 can't be decoded here, but its tag is read through range requests.
            f.vm.playTrack(f.state.tracks[2])
            f.shown("embedded cover", tagged)
        }
    }

    @Test
    fun anOnlineCoverIsPreviewedThenDismissedOrSavedNextToTheTrack() {
        // `old` (seed 3) is the sidecar already there; `found` (seed 11) is the image the search
        // is expected to return.
        val (old, found) = listOf(image(3), image(11))
        LyricsFixture("Bo - Harbor.wav", files = mapOf("/music/Bo - Harbor.cover.jpg" to old)).use { f ->
            f.play("Bo - Harbor.wav")
            f.shown("sidecar cover", old)
            f.vm.searchOnlineCoverForCurrentTrack()
            // The covers directory holds nothing for this track yet, so the first search ends with
            // the not-found status and the searching flag cleared.
            f.idleUntil("no cover found") { statusMessage == "在线没有找到匹配的封面" && !isSearchingOnlineCover }

            // A decoy under a different artist name is written next to the right match; the
            // preview source checked below shows that the artist's own image is chosen.
            File(covers, "Various - Harbor.jpg").writeBytes(image(13))
            File(covers, "Bo - Harbor.jpg").writeBytes(found)
            f.vm.searchOnlineCoverForCurrentTrack()
            // A search that succeeds only fills the preview; nothing is written to the server
            // until the user confirms.
            f.idleUntil("preview") { onlineCoverPreviewBytes != null }
            assertArrayEquals(found, f.state.onlineCoverPreviewBytes)
            assertEquals("iTunes: Harbor - Bo", f.state.onlineCoverPreviewSource)
            // Dismissing clears the preview bytes at once, without any wait.
            f.vm.dismissOnlineCoverPreview()
            assertEquals(null, f.state.onlineCoverPreviewBytes)

            // The search is run again, because the dismiss threw the earlier preview away.
            f.vm.searchOnlineCoverForCurrentTrack()
            f.idleUntil("preview") { onlineCoverPreviewBytes != null }
            f.vm.confirmOnlineCoverSave()
            // Confirming replaces the sidecar and the shown cover, and ends with the saved status.
            f.idleUntil("saved cover") { statusMessage == "封面已保存到曲库" && coverArtBytes.contentEquals(found) }
            assertArrayEquals(found, f.server.file("/music/Bo - Harbor.cover.jpg").readBytes())
            // After the save the preview is gone and the saved status is still the last message.
            assertEquals(null to "封面已保存到曲库", f.state.onlineCoverPreviewBytes to f.state.statusMessage)
        }
    }

    @Test
    fun aPickedImageIsUploadedAsAScaledJpeg() = LyricsFixture("Cy - Field.wav").use { f ->
        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "picked.png")
        // A 1600×1000 PNG is bigger than the JPEG the app writes, so the saved file proves it was
        // scaled.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(1600, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        picked.writeBytes(png.toByteArray())
        f.play("Cy - Field.wav")

        f.vm.setCoverArtFromImage(Uri.fromFile(picked))
        f.idleUntil("saved") { statusMessage == "封面已保存" }
        val jpeg = f.server.file("/music/Cy - Field.cover.jpg").readBytes()
        // `inJustDecodeBounds` reads only the header, so the type and size can be checked without
        // decoding the pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, bounds)
        // 1600×1000 becomes 800×500, half of each side, so the 1.6 aspect ratio is kept and the
        // format changes from PNG to JPEG.
        assertEquals(listOf("image/jpeg", 800, 500), listOf(bounds.outMimeType, bounds.outWidth, bounds.outHeight))
        // The UI shows exactly the bytes that were uploaded.
        assertArrayEquals(jpeg, f.state.coverArtBytes)
    }
}
