package cn.prilezo.ycmusics.playback

import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.WebDavConfig
import cn.prilezo.ycmusics.data.buildWebDavUrl
import cn.prilezo.ycmusics.testing.WebDavServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PlaybackPrefetcherTest {
    @Test
    fun prefetchLeavesTracksInThePlaybackCacheWhichKeepsToItsLimit() = WebDavServer().use { server ->
        val context = RuntimeEnvironment.getApplication()
        server.put("/专辑/a b.flac", ByteArray(300_000) { it.toByte() })
        server.put("/专辑/c.flac", ByteArray(100_000) { 7 })
        val config = WebDavConfig(server.baseUrl + "/", server.user, server.password)
        val tracks = listOf(Track("a b", "/专辑/a b.flac"), Track("c", "专辑/c.flac"))
        val urls = tracks.map { buildWebDavUrl(server.baseUrl, it.path) }

        // The credentials go with each request: a wrong password caches nothing.
        runBlocking { prefetchPlaybackTracks(context, config.copy(password = "wrong"), tracks) }
        assertFalse(PlaybackCache.isFullyCached(context, urls[0]))

        runBlocking { prefetchPlaybackTracks(context, config, tracks) }
        assertEquals(listOf(true, true), urls.map { PlaybackCache.isFullyCached(context, it) })
        assertTrue(PlaybackCache.keys(context).containsAll(urls))

        // A lower limit evicts the least recently used track at once.
        PlaybackCache.setMaxBytes(150_000)
        assertEquals(listOf(false, true), urls.map { PlaybackCache.isFullyCached(context, it) })
        PlaybackCache.setMaxBytes(5L shl 30)
    }
}
