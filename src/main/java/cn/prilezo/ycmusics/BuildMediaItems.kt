package cn.prilezo.ycmusics

import android.net.Uri

import androidx.media3.common.MediaItem

import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.WebDavConfig
import cn.prilezo.ycmusics.data.buildWebDavUrl

/**
 * One item per queued track, in order. The media ID is the track path, so items map back to tracks
 * by path. The track whose cover is shown keeps it as artwork.
 */
internal fun buildMediaItems(
    windowQueue: List<Track>,
    config: WebDavConfig,
    coverArtTrackPath: String,
    coverArtBytes: ByteArray?,
): List<MediaItem> = windowQueue.map { queuedTrack ->
    MediaItem.Builder()
        .setUri(Uri.parse(buildWebDavUrl(config.baseUrl, queuedTrack.path)))
        .setMediaId(queuedTrack.path)
        .setMediaMetadata(buildNowPlayingMetadata(queuedTrack, artworkBytes = coverArtBytes.takeIf { queuedTrack.path == coverArtTrackPath }))
        .build()
}
