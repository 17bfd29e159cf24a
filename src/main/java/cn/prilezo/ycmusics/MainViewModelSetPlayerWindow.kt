package cn.prilezo.ycmusics

import android.net.Uri

import androidx.media3.common.MediaItem

import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.WebDavConfig
import cn.prilezo.ycmusics.data.buildWebDavUrl

/**
 * One item per queued track, in order. The media ID is the track path, so items map back to tracks
 * by path.
 */
internal fun buildMediaItems(
    windowQueue: List<Track>,
    config: WebDavConfig,
): List<MediaItem> = windowQueue.map { queuedTrack ->
    MediaItem.Builder()
        .setUri(Uri.parse(buildWebDavUrl(config.baseUrl, queuedTrack.path)))
        .setMediaId(queuedTrack.path)
        .setMediaMetadata(buildNowPlayingMetadata(queuedTrack))
        .build()
}
