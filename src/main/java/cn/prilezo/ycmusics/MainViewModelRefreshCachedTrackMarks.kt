/*
 * Marks which tracks are locally cached and publishes them in the UI state. Cache keys are read
 * once; each track not needing VLC counts as cached if its WebDAV URL is fully cached or any key
 * equals that URL or ends with its normalized path.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.buildWebDavUrl
import cn.prilezo.ycmusics.data.normalizeWebDavPath
import cn.prilezo.ycmusics.data.WebDavConfig
import cn.prilezo.ycmusics.playback.PlaybackCache
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.refreshCachedTrackMarks(
    tracks: List<Track>,
    config: WebDavConfig,
) {
    // If reading the keys fails, the set is empty, so only the per-URL check can mark a track.
    val sourceKeys = runCatching<Set<String>> {
        PlaybackCache.keys(getApplication())
    }.getOrDefault(emptySet())
    val cachedPaths = tracks.asSequence()
        .filterNot { it.requiresVlcPlayback() }
        .filter { track ->
            val uri = buildWebDavUrl(
                config.baseUrl,
                track.path.normalizeWebDavPath(),
            )
            val normalizedPath = track.path.normalizeWebDavPath()
            // Not fully cached by URL: match any cache key by exact URL or path suffix
            runCatching {
                // An exception here counts as not cached rather than stopping the refresh.
                PlaybackCache.isFullyCached(getApplication(), uri)
            }.getOrElse {
                false
            } || sourceKeys.any { key ->
                key == uri || key.endsWith(normalizedPath)
            }
        }
        .map { track -> track.path }
        .toSet()
    // Paths are collected into a set, so duplicate track paths are counted once in the message.
    _uiState.update {
        it.copy(
            cachedTrackPaths = cachedPaths,
            statusMessage = "已标记本地缓存 ${cachedPaths.size} 首",
        )
    }
}
