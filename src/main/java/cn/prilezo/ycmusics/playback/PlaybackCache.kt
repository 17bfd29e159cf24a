/*
 * Keeps one lazily opened SimpleCache for playback data, and its eviction limit can change while
 * it is open. dataSourceFactory reads through the cache and fetches misses with OkHttp; keys and
 * isFullyCached report what is stored. The evictor counts bytes across spans and drops the least
 * recently touched ones until the total fits the limit.
 */
package cn.prilezo.ycmusics.playback

import android.content.Context
import androidx.media3.common.C
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheEvictor
import androidx.media3.datasource.cache.CacheSpan
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import java.io.File
import java.util.TreeSet
import okhttp3.Call

/**
 * One process-wide SimpleCache under cacheDir/playback, shared by the player and the prefetcher.
 * Entries are keyed by their URL.
 */
object PlaybackCache {
    /**
     * 5 × 1024³ = 5,368,709,120 bytes, used until setMaxBytes sets another limit.
     */
    private const val DEFAULT_MAX_BYTES = 5L * 1024 * 1024 * 1024

    private val evictor = LruEvictor(DEFAULT_MAX_BYTES)
    private var cache: SimpleCache? = null

    fun setMaxBytes(maxBytes: Long) {
        evictor.maxBytes = maxBytes
        // A lower limit takes effect at once, not only on the next write.
        synchronized(this) { cache }?.let { current -> synchronized(current) { evictor.evict(current, 0) } }
    }

    /**
     * FLAG_IGNORE_CACHE_ON_ERROR: when reading the cache fails, the source skips the cache for the
     * rest of that read and goes upstream.
     */
    fun dataSourceFactory(context: Context, upstreamFactory: Call.Factory): CacheDataSource.Factory =
        CacheDataSource.Factory()
            .setCache(cache(context))
            .setUpstreamDataSourceFactory(OkHttpDataSource.Factory(upstreamFactory))
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

    fun keys(context: Context): Set<String> = cache(context).keys

    /** True when the content length is known and every byte of it is in the cache. */
    fun isFullyCached(context: Context, url: String): Boolean {
        val cache = cache(context)
        // An unknown length comes back as a value of 0 or less, so the check returns false instead
        // of calling a partly cached file complete.
        val length = ContentMetadata.getContentLength(cache.getContentMetadata(url))
        return length > 0 && cache.isCached(url, 0, length)
    }

    /**
     * Synchronized so two first calls cannot open two SimpleCache instances on the same folder,
     * which SimpleCache refuses.
     */
    @Synchronized
    private fun cache(context: Context): SimpleCache = cache ?: SimpleCache(
        File(context.applicationContext.cacheDir, "playback"),
        evictor,
        StandaloneDatabaseProvider(context.applicationContext)
    ).also { cache = it }

    /** Least-recently-used eviction whose limit can change while the cache is open. */
    private class LruEvictor(@Volatile var maxBytes: Long) : CacheEvictor {
        /**
         * Ordered oldest touch first. Ties fall back to the span's own ordering, so two spans
         * touched at the same moment are both kept in the set.
         */
        private val spans = TreeSet<CacheSpan>(compareBy<CacheSpan> { it.lastTouchTimestamp }.thenBy { it })
        private var currentSize = 0L

        /**
         * Makes reads report touches, so a span that was read moves to the newest end and is
         * evicted last.
         */
        override fun requiresCacheSpanTouches(): Boolean = true

        override fun onCacheInitialized() = Unit

        override fun onStartFile(cache: Cache, key: String, position: Long, length: Long) {
            // When the length is known, space is freed before writing starts.
            if (length != C.LENGTH_UNSET.toLong()) evict(cache, length)
        }

        override fun onSpanAdded(cache: Cache, span: CacheSpan) {
            spans.add(span)
            currentSize += span.length
            evict(cache, 0)
        }

        override fun onSpanRemoved(cache: Cache, span: CacheSpan) {
            spans.remove(span)
            currentSize -= span.length
        }

        override fun onSpanTouched(cache: Cache, oldSpan: CacheSpan, newSpan: CacheSpan) {
            onSpanRemoved(cache, oldSpan)
            onSpanAdded(cache, newSpan)
        }

        fun evict(cache: Cache, requiredSpace: Long) {
            // cache.removeSpan calls back onSpanRemoved, which shrinks spans and currentSize, and
            // that is what ends the loop. For example, with a limit of 100, a current size of 90
            // and 30 required, the oldest spans go until the size is 70 or less.
            while (currentSize + requiredSpace > maxBytes && spans.isNotEmpty()) {
                cache.removeSpan(spans.first())
            }
        }
    }
}
