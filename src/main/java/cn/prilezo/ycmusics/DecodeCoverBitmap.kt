/*
 * Decodes optional cover bytes into a Compose bitmap in two passes. The first pass reads only the
 * dimensions, and the second decodes with a power-of-two subsample. Null input, unreadable bounds,
 * a failed decode or any thrown error returns null.
 */
package cn.prilezo.ycmusics

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

internal suspend fun decodeCoverBitmap(coverBytes: ByteArray?, maxSidePx: Int): ImageBitmap? {
    if (coverBytes == null) return null
    return try {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(coverBytes, 0, coverBytes.size, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) return null
        var sample = 1
        // Doubles the sample while both halved sides stay at least maxSidePx. For example,
        // 2000x1000 with maxSidePx 300 stops at sample 2, because 1000/4 would fall below 300.
        while (options.outWidth / (sample * 2) >= maxSidePx && options.outHeight / (sample * 2) >= maxSidePx) {
            sample *= 2
        }
        val decoded = BitmapFactory.decodeByteArray(
            coverBytes,
            0,
            coverBytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample }
        )
        decoded?.asImageBitmap()
    } catch (_: Throwable) {
        null
    }
}
