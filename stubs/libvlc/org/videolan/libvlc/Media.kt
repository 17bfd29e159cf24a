// Stand-in for the native libVLC engine, which cannot run on this JVM: only the members the app
// calls. See README (stubs/libvlc).
package org.videolan.libvlc

import android.net.Uri
import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

/** A media item by URL. Opening it really fetches the URL, as the engine's HTTP input would. */
class Media(libVlc: LibVLC, val uri: Uri) {
    private val options = mutableListOf<String>()

    fun addOption(option: String) {
        options += option
    }

    fun release() = Unit

    /**
     * Opens the URL (credentials in its user info go out as Basic auth, as the engine does) and reads
     * the head of the stream. Returns the duration in ms when the head is a PCM WAV header, else -1.
     * Throws when the URL cannot be opened or answers with an error status.
     */
    internal fun open(): Long {
        val connection = URL(uri.toString()).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            URI(uri.toString()).userInfo?.let { userInfo ->
                connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(userInfo.toByteArray(), Base64.NO_WRAP))
            }
            val status = connection.responseCode
            if (status !in 200..299) throw IOException("HTTP $status")
            val head = ByteArray(44)
            var read = 0
            connection.inputStream.use { input ->
                while (read < head.size) {
                    val n = input.read(head, read, head.size - read)
                    if (n < 0) break
                    read += n
                }
            }
            return wavDurationMs(head, read)
        } finally {
            connection.disconnect()
        }
    }

    private fun wavDurationMs(head: ByteArray, size: Int): Long {
        fun ascii(offset: Int) = String(head, offset, 4, Charsets.ISO_8859_1)
        fun int32(offset: Int) = (0..3).fold(0L) { acc, i -> acc or ((head[offset + i].toLong() and 0xff) shl (8 * i)) }
        if (size < 44 || ascii(0) != "RIFF" || ascii(8) != "WAVE" || ascii(36) != "data") return -1
        val byteRate = int32(28)
        return if (byteRate > 0) int32(40) * 1000 / byteRate else -1
    }
}
