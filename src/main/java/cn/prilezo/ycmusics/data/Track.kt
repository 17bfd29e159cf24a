/*
 * Describes one audio track as an immutable data class with generated equality and copy. Only name
 * and path must be supplied; every other field has a default, and durationMs and sizeBytes default
 * to null rather than zero.
 */
package cn.prilezo.ycmusics.data

data class Track(
    val name: String,
    val path: String,
    val qualityLabel: String = "",
    val qualityDetail: String = "",
    val title: String = "",
    val artist: String = "",
    val album: String = "",
    val displayTitle: String = "",
    val displayArtist: String = "",
    val pinyinInitial: String = "",
    val sortKey: String = "",
    val metadataSource: String = "",
    val metadataUpdatedAt: String = "",
    val durationMs: Long? = null,
    val sizeBytes: Long? = null,
    val rawJson: String = ""
)
