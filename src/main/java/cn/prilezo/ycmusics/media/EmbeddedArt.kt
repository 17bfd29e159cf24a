/*
 * Embedded cover image bytes together with their MIME type.
 */
package cn.prilezo.ycmusics.media

data class EmbeddedArt(
    val imageBytes: ByteArray,
    val mimeType: String,
)
