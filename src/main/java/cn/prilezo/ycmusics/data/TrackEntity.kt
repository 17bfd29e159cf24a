package cn.prilezo.ycmusics.data

/**
 * Flat track row; only durationMs and sizeBytes may be null, every other field is a non-null
 * string.
 */
data class TrackEntity(
    val path: String,
    val name: String,
    val qualityLabel: String,
    val qualityDetail: String,
    val title: String,
    val artist: String,
    val album: String,
    val displayTitle: String,
    val displayArtist: String,
    val pinyinInitial: String,
    val sortKey: String,
    val metadataSource: String,
    val metadataUpdatedAt: String,
    val durationMs: Long?,
    val sizeBytes: Long?,
    val rawJson: String,
)
