package cn.prilezo.ycmusics.vlcplayer

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import okhttp3.Credentials
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** A PCM WAV of [ms] milliseconds (8 kHz, 8-bit mono). */
internal fun wav(ms: Int): ByteArray {
    val data = ms * 8
    return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
        .put("data".toByteArray()).putInt(data).array()
}

/** Runs the main looper (where player events arrive) until [done] holds. */
internal fun awaitMain(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

/** The engine's source choice; a VLC track's playback as the app runs it is in PlaybackJobsTest (job 11). */
@RunWith(RobolectricTestRunner::class)
class VlcAudioPlayerTest {
    private val player = VlcAudioPlayer(RuntimeEnvironment.getApplication())

    @After
    fun release() = player.release()

    @Test
    fun httpPlaysDirectWithUrlCredentialsAndFallsBackToTheProxyOnce() {
        val good = Credentials.basic("u", "p w")
        val seen = mutableListOf<String?>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val auth = exchange.requestHeaders.getFirst("Authorization")
            synchronized(seen) { seen += auth }
            val body = wav(1000)
            if (auth == good) {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            } else {
                exchange.sendResponseHeaders(401, -1)
            }
            exchange.close()
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/a.ape"
        try {
            // Direct: the user info in the URL authenticates; the proxy's header would not.
            player.play(url, authorization = "wrong", username = "u", password = "p w", verifySsl = true)
            awaitMain { player.durationMs > 0 }
            assertEquals(listOf(good), synchronized(seen) { seen.toList() })

            // Direct fails without credentials, the proxy's Authorization then succeeds.
            synchronized(seen) { seen.clear() }
            player.play(url, authorization = good, username = "", password = "", verifySsl = true, startPositionMs = 400)
            awaitMain { player.durationMs > 0 }
            assertEquals(listOf(null, good), synchronized(seen) { seen.toList() })
            assertTrue(player.positionMs >= 400)

            // Both fail: one fallback only, then the player stays stopped.
            synchronized(seen) { seen.clear() }
            player.play(url, authorization = "wrong", username = "", password = "", verifySsl = true)
            awaitMain { synchronized(seen) { seen.size } == 2 && !player.isPlaying }
            Thread.sleep(300)
            ShadowLooper.idleMainLooper()
            assertEquals(listOf(null, "wrong"), synchronized(seen) { seen.toList() })
            assertEquals(false, player.isPlaying)
        } finally {
            server.stop(0)
        }
    }
}
