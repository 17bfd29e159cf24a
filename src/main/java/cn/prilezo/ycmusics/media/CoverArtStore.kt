/*
 * Caches cover images on disk under the app's cache directory, naming each entry by the SHA-256
 * hex of the track path. A path maps to an .img file with the image bytes and a .mime file with
 * its type, or to a .none3 marker holding the time it was written. writeArt and writeNegative each
 * delete the other kind of entry for that path, so only one kind stays current. Because read
 * touches the image's modification time, eviction removes the least recently read images first.
 */
package cn.prilezo.ycmusics.media

import android.content.Context
import java.io.File
import java.security.MessageDigest

class CoverArtStore(context: Context) {
    private val root = File(context.applicationContext.cacheDir, "covers").apply { mkdirs() }

    fun read(trackPath: String): Cached? {
        val image = imageFile(trackPath)
        if (!image.isFile) return null
        // The MIME text is optional, and a blank or missing value falls back to image/jpeg below.
        val mime = mimeFile(trackPath).takeIf { it.isFile }?.readText()?.trim().orEmpty()
        if (image.length() <= 0) return null
        // Refreshing the timestamp makes evictIfNeeded treat this image as recently used.
        image.setLastModified(System.currentTimeMillis())
        return Cached(image.readBytes(), mime.ifBlank { "image/jpeg" })
    }

    fun hasNegativeMark(trackPath: String): Boolean {
        val marker = negativeFile(trackPath)
        if (marker.isFile) {
            // Unparsable or unreadable marker contents give null and count as stale.
            val timestamp = runCatching { marker.readText().trim().toLongOrNull() }.getOrNull()
            // For example, a marker 31 days old fails this check and is deleted.
            val fresh = timestamp != null && System.currentTimeMillis() - timestamp < NEGATIVE_TTL_MS
            if (fresh) return true
            runCatching { marker.delete() }
        }
        // Remove markers left behind under the older naming schemes.
        legacyNegativeFiles(trackPath).forEach { stale -> runCatching { stale.delete() } }
        return false
    }

    fun writeArt(trackPath: String, art: EmbeddedArt) {
        runCatching {
            // Removing the marker stops hasNegativeMark from reporting this track as artless.
            negativeFile(trackPath).delete()
            imageFile(trackPath).writeBytes(art.imageBytes)
            mimeFile(trackPath).writeText(art.mimeType)
            evictIfNeeded()
        }
    }

    fun writeNegative(trackPath: String) {
        runCatching {
            imageFile(trackPath).delete()
            mimeFile(trackPath).delete()
            val marker = negativeFile(trackPath)
            marker.parentFile?.mkdirs()
            marker.writeText(System.currentTimeMillis().toString())
        }
    }

    fun clearAll() {
        runCatching {
            root.listFiles()?.forEach { it.delete() }
        }
    }

    /**
     * Yields 64 lowercase hex characters, the same for equal paths.
     */
    private fun key(trackPath: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(trackPath.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private fun imageFile(trackPath: String) = File(root, "${key(trackPath)}.img")
    private fun mimeFile(trackPath: String) = File(root, "${key(trackPath)}.mime")
    private fun negativeFile(trackPath: String) = File(root, "${key(trackPath)}.none3")

    // Negative markers in the older naming schemes (.none2, bare .none).
    private fun legacyNegativeFiles(trackPath: String) = listOf(
        File(root, "${key(trackPath)}.none2"),
        File(root, "${key(trackPath)}.none"),
    )

    private fun evictIfNeeded() {
        val images = root.listFiles()
            ?.filter { it.isFile && it.name.endsWith(".img") }
            ?.sortedBy { it.lastModified() }
            ?: return
        var total = images.sumOf { it.length() }
        // The limit is 60 MiB (62,914,560 bytes), and .mime files are not counted.
        if (total <= MAX_CACHE_BYTES) return
        images.forEach { image ->
            if (total <= MAX_CACHE_BYTES) return
            val stem = image.name.removeSuffix(".img")
            total -= image.length()
            image.delete()
            File(root, "$stem.mime").delete()
        }
    }

    data class Cached(val bytes: ByteArray, val mimeType: String)

    private companion object {
        const val MAX_CACHE_BYTES = 60L * 1024 * 1024

        // Negative markers expire after this long instead of persisting forever.
        const val NEGATIVE_TTL_MS = 30L * 24 * 60 * 60 * 1000
    }
}
