/*
 * Warms the playback cache by downloading the first bytes of each track over WebDAV on the IO
 * dispatcher. One connection config and one data source factory are built once and shared by every
 * track. Each track then gets its own data source and cache writer, and cancelling the calling
 * coroutine interrupts the write that is in progress.
 */
package cn.prilezo.ycmusics.playback

import android.content.Context
import android.net.Uri
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheWriter
import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.WebDavConfig
import cn.prilezo.ycmusics.data.buildWebDavUrl
import cn.prilezo.ycmusics.data.normalizeBaseUrl
import cn.prilezo.ycmusics.data.webDavAuthHeader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Each track is fetched from offset zero up to this many bytes: 16 × 1024 × 1024 = 16,777,216
 * bytes (16 MiB).
 */
private const val PREFETCH_BYTES_PER_TRACK = 16L * 1024 * 1024

@OptIn(InternalCoroutinesApi::class)
suspend fun prefetchPlaybackTracks(context: Context, config: WebDavConfig, tracks: List<Track>) =
    withContext(Dispatchers.IO) {
        // An empty list or an incomplete config fetches nothing, and the call returns without
        // error.
        if (tracks.isEmpty() || !config.isComplete) return@withContext
        val normalized = config.copy(baseUrl = normalizeBaseUrl(config.baseUrl))
        val connectionConfig = PlaybackConnectionConfig(
            authHeader = webDavAuthHeader(normalized.username, normalized.password),
            verifySsl = normalized.verifySsl
        )
        val dataSourceFactory = PlaybackCache.dataSourceFactory(
            context.applicationContext,
            PlaybackCallFactory { connectionConfig }
        )
        tracks.forEach { track ->
            if (!coroutineContext.isActive) return@withContext
            val url = buildWebDavUrl(normalized.baseUrl, track.path)
            val dataSpec = DataSpec.Builder()
                .setUri(Uri.parse(url))
                .setPosition(0L)
                .setLength(PREFETCH_BYTES_PER_TRACK)
                .build()
            // A failure on one track is swallowed, so the tracks after it are still tried.
            runCatching {
                val dataSource = dataSourceFactory.createDataSource()
                val writer = CacheWriter(dataSource, dataSpec, null, null)
                // Stop the in-flight cache write as soon as the job is cancelled (a completion
                // handler would wait for the write to end)
                val cancelHandle = coroutineContext[Job]?.invokeOnCompletion(onCancelling = true) { writer.cancel() }
                try {
                    writer.cache()
                } finally {
                    // Disposing the handler keeps a finished writer from being cancelled later,
                    // and stops handlers from building up on the job across tracks.
                    cancelHandle?.dispose()
                }
            }
        }
    }
