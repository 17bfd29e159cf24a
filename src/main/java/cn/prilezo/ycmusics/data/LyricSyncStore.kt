/*
 * Records per track path that no lyrics were found, as marker files holding a write time in the
 * app cache, so lookups can be skipped for thirty days. writeNegative sets a mark, hasNegativeMark
 * honours it until it expires and then deletes it, and clear removes it.
 */
package cn.prilezo.ycmusics.data

import android.content.Context
import java.io.File
import java.security.MessageDigest

class LyricSyncStore(context: Context) {
    private val root: File = File(context.applicationContext.cacheDir, "lyric-sync").apply { mkdirs() }

    fun hasNegativeMark(trackPath: String): Boolean {
        val file = markFile(trackPath)
        if (!file.isFile) return false
        val writtenAt = runCatching { file.readText().trim().toLongOrNull() }.getOrNull()
        // A future timestamp also counts as fresh, since the difference is then negative.
        if (writtenAt != null && System.currentTimeMillis() - writtenAt < NEGATIVE_TTL_MS) return true
        // Expired or unreadable mark: drop it
        runCatching { file.delete() }
        return false
    }

    fun writeNegative(trackPath: String) {
        // Write failures are swallowed, and without a mark the track is simply tried again.
        runCatching {
            val file = markFile(trackPath)
            file.parentFile?.mkdirs()
            file.writeText(System.currentTimeMillis().toString())
        }
    }

    fun clear(trackPath: String) {
        runCatching { markFile(trackPath).delete() }
    }

    private fun markFile(trackPath: String): File = File(root, "${key(trackPath)}.none")

    /**
     * SHA-256 gives a 64-character hex file name whatever characters the path holds.
     */
    private fun key(trackPath: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(trackPath.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    private companion object {
        const val NEGATIVE_TTL_MS = 30L * 24L * 60L * 60L * 1000L
    }
}
