/*
 * Binds the server socket when the object is constructed, then runs one daemon thread that accepts
 * connections and a further daemon thread per connection. Registered targets live in a concurrent
 * map keyed by random UUIDs, shared between register calls and the client threads. Calling close
 * makes accept fail, which ends the accept loop.
 */
package cn.prilezo.ycmusics.vlcplayer

import android.util.Log
import cn.prilezo.ycmusics.playback.PlaybackCallFactory
import cn.prilezo.ycmusics.playback.PlaybackConnectionConfig
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import okhttp3.Request

private const val TAG = "YcStreamProxy"

/**
 * Loopback HTTP server that hands VLC a plain local URL for a remote file: requests to a registered
 * target are forwarded with its Authorization header and TLS setting, and the Range header is
 * passed through so seeking still works. One connection serves one request.
 */
internal class LocalStreamProxy {
    private val server = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
    private val targets = ConcurrentHashMap<String, Target>()

    init {
        thread(isDaemon = true, name = TAG) {
            while (!server.isClosed) {
                // Once the server is closed, accept throws, runCatching turns that into null and
                // the loop breaks.
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "$TAG-client") {
                    // A client that hangs up mid-body (VLC seeking) just ends this connection.
                    socket.use { runCatching { serve(it) } }
                }
            }
        }
    }

    fun register(url: String, authorization: String, verifySsl: Boolean): String {
        val id = UUID.randomUUID().toString()
        val config = PlaybackConnectionConfig(authorization, verifySsl)
        // The config is captured once, so every call made for this target gets the same
        // authorization and TLS setting.
        targets[id] = Target(url, PlaybackCallFactory { config })
        // The file name stays last in the path so the player can still tell the format from it.
        val name = runCatching { URI(url).rawPath.orEmpty().substringAfterLast('/') }.getOrDefault("")
        return "http://127.0.0.1:${server.localPort}/$id/$name"
    }

    /**
     * Earlier proxy URLs then answer 404 while the server keeps listening.
     */
    fun clearTargets() {
        targets.clear()
    }

    fun close() {
        targets.clear()
        runCatching { server.close() }
    }

    private fun serve(socket: Socket) {
        // ISO-8859-1 maps each byte to one char, so header bytes pass through unchanged.
        val input = socket.getInputStream().bufferedReader(Charsets.ISO_8859_1)
        val requestLine = input.readLine() ?: return
        // Headers are read up to the blank line or end of stream, with names lowercased; a
        // repeated name keeps its last value. Any request body is ignored.
        val headers = generateSequence { input.readLine()?.takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val method = requestLine.substringBefore(' ')
        val path = requestLine.substringAfter(' ').substringBefore(' ')
        val output = socket.getOutputStream().buffered()
        val target = targets[path.removePrefix("/").substringBefore('/')]
        if (target == null) {
            output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            output.flush()
            return
        }
        val request = Request.Builder()
            .url(target.url)
            .method(if (method == "HEAD") "HEAD" else "GET", null)
            .apply { headers["range"]?.let { header("Range", it) } }
            .build()
        // Only IOException becomes a 502; any other exception escapes to the thread's runCatching,
        // and the socket closes with no response.
        val response = try {
            target.callFactory.newCall(request).execute()
        } catch (error: IOException) {
            Log.w(TAG, "upstream failed url=${redactUrl(target.url)} error=${error.message}")
            output.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            output.flush()
            return
        }
        response.use {
            // A blank reason phrase, as HTTP/2 responses have, is replaced so the status line
            // stays well formed.
            val head = StringBuilder("HTTP/1.1 ${response.code} ${response.message.ifBlank { "Status" }}\r\n")
            // Only these headers are relayed; all other upstream headers are dropped.
            listOf("Content-Type", "Content-Length", "Content-Range", "Accept-Ranges", "Last-Modified", "ETag").forEach { name ->
                response.header(name)?.let { head.append(name).append(": ").append(it).append("\r\n") }
            }
            head.append("Connection: close\r\n\r\n")
            output.write(head.toString().toByteArray(Charsets.ISO_8859_1))
            // A HEAD request gets the status line and headers only.
            if (method != "HEAD") response.body?.byteStream()?.copyTo(output)
            output.flush()
        }
    }

    private class Target(val url: String, val callFactory: PlaybackCallFactory)
}
