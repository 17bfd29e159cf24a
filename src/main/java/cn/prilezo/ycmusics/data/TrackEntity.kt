/*
 * Holds a flat record of the sixteen track fields listed below and converts between Track and that
 * record in both directions. Each conversion copies the fields one by one by name, so a field
 * added to one side must be added to both functions as well as to the record.
 */
package cn.prilezo.ycmusics.data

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

/**
 * Copies each listed Track property into the record, so any Track data outside these sixteen
 * fields is not carried over.
 */
fun Track.toEntity(): TrackEntity =
    TrackEntity(
        path = path,
        name = name,
        qualityLabel = qualityLabel,
        qualityDetail = qualityDetail,
        title = title,
        artist = artist,
        album = album,
        displayTitle = displayTitle,
        displayArtist = displayArtist,
        pinyinInitial = pinyinInitial,
        sortKey = sortKey,
        metadataSource = metadataSource,
        metadataUpdatedAt = metadataUpdatedAt,
        durationMs = durationMs,
        sizeBytes = sizeBytes,
        rawJson = rawJson,
    )

/**
 * Named arguments make the order irrelevant, so name coming before path here has no effect.
 */
fun TrackEntity.toTrack(): Track =
    Track(
        name = name,
        path = path,
        qualityLabel = qualityLabel,
        qualityDetail = qualityDetail,
        title = title,
        artist = artist,
        album = album,
        displayTitle = displayTitle,
        displayArtist = displayArtist,
        pinyinInitial = pinyinInitial,
        sortKey = sortKey,
        metadataSource = metadataSource,
        metadataUpdatedAt = metadataUpdatedAt,
        durationMs = durationMs,
        sizeBytes = sizeBytes,
        rawJson = rawJson
    )
