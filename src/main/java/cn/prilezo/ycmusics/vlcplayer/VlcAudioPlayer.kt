package cn.prilezo.ycmusics.vlcplayer

import android.content.Context
import android.net.Uri
import android.util.Log
import java.net.URI
import java.net.URLEncoder
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

/**
 * Audio player backed by libVLC.
 */
class VlcAudioPlayer(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Declared before libVlc, so the JVM proxy settings are already changed when LibVLC is built;
     * the returned values are restored in release().
     */
    private val previousProxyProperties = configureVlcProxyBypass()
    private val libVlc = LibVLC(
        appContext,
        listOf(
            "--no-video",
            "--network-caching=3000",
            "--file-caching=3000",
            "--http-reconnect"
        )
    )
    private val player = MediaPlayer(libVlc)
    private val proxy = LocalStreamProxy()
    private val lock = Any()
    /**
     * Position for the next startPlayback to apply; 0 means none. It is kept while paused so
     * snapshot can report it.
     */
    private var pendingStartPositionMs = 0L
    /**
     * Set only for direct playback: the request to replay through the proxy if VLC reports an
     * error.
     */
    private var fallbackRequest: PlaybackRequest? = null
    /**
     * Limits the proxy fallback to one attempt per play() call; play() resets it.
     */
    private var fallbackInProgress = false

    /**
     * Invoked from the libVLC event listener when the media reaches its end.
     */
    var onEnded: (() -> Unit)? = null

    init {
        player.setEventListener { event ->
            when (event.type) {
                MediaPlayer.Event.EndReached -> onEnded?.invoke()
                // An error leads to a retry only when fallbackRequest is set and no fallback has
                // started yet; otherwise it is ignored here.
                MediaPlayer.Event.EncounteredError -> playFallbackProxyIfNeeded()
                else -> {}
            }
        }
    }

    val isPlaying: Boolean
        get() = synchronized(lock) { player.isPlaying }

    val positionMs: Long
        get() = synchronized(lock) { player.time.coerceAtLeast(0L) }

    val durationMs: Long
        get() = synchronized(lock) { player.length.coerceAtLeast(0L) }

    /**
     * All fields are read under one lock, so they describe the same moment.
     */
    fun snapshot(): VlcPlaybackSnapshot = synchronized(lock) {
        val playing = player.isPlaying
        VlcPlaybackSnapshot(
            isPlaying = playing,
            positionMs = if (playing || pendingStartPositionMs <= 0L) {
                player.time.coerceAtLeast(0L)
            } else {
                pendingStartPositionMs
            },
            durationMs = player.length.coerceAtLeast(0L)
        )
    }

    fun play(
        url: String,
        authorization: String,
        username: String,
        password: String,
        verifySsl: Boolean,
        startPositionMs: Long = 0L,
        autoPlay: Boolean = true
    ) {
        synchronized(lock) {
            // Stops the old stream and drops its proxy targets before the new source is chosen.
            player.stop()
            proxy.clearTargets()
            val request = PlaybackRequest(
                url = url,
                authorization = authorization,
                username = username,
                password = password,
                verifySsl = verifySsl,
                startPositionMs = startPositionMs,
                autoPlay = autoPlay
            )
            val direct = shouldUseDirectPlayback(url, verifySsl)
            // Only direct requests keep a fallback; proxied ones have nothing else to try.
            fallbackRequest = request.takeIf { direct }
            fallbackInProgress = false
            val sourceUrl = if (direct) {
                buildAuthenticatedUrl(url, username, password)
            } else {
                proxy.register(url, authorization, verifySsl)
            }
            // redactUrl keeps credentials out of the log.
            Log.i(TAG, "VLC play direct=$direct fallback=${fallbackRequest != null} url=${redactUrl(url)}")
            val media = Media(libVlc, Uri.parse(sourceUrl)).apply {
                addOption(":network-caching=3000")
                addOption(":file-caching=3000")
                addOption(":http-reconnect")
            }
            player.media?.release()
            player.setMedia(media)
            // setMedia keeps the media, so the local reference is released right after it.
            media.release()
            // A negative start clamps to 0, which means play from the beginning.
            pendingStartPositionMs = startPositionMs.coerceAtLeast(0)
            if (autoPlay) {
                startPlayback()
            }
        }
    }

    /**
     * Replays the saved request through the local proxy with the same start position and autoPlay
     * choice.
     */
    private fun playFallbackProxyIfNeeded() {
        synchronized(lock) {
            val request = fallbackRequest ?: return
            if (fallbackInProgress) return
            fallbackInProgress = true
            Log.w(TAG, "VLC direct playback failed, fallback to local proxy url=${redactUrl(request.url)}")
            player.stop()
            proxy.clearTargets()
            val sourceUrl = proxy.register(request.url, request.authorization, request.verifySsl)
            Log.w(TAG, "VLC fallback media=${redactUrl(sourceUrl)}")
            val media = Media(libVlc, Uri.parse(sourceUrl)).apply {
                addOption(":network-caching=3000")
                addOption(":file-caching=3000")
                addOption(":http-reconnect")
            }
            player.media?.release()
            player.setMedia(media)
            media.release()
            pendingStartPositionMs = request.startPositionMs.coerceAtLeast(0)
            if (request.autoPlay) startPlayback()
        }
    }

    fun playPause(): Boolean {
        synchronized(lock) {
            // Returns the new playing state: false after pausing, true after starting.
            return if (player.isPlaying) {
                player.pause()
                false
            } else {
                startPlayback()
                true
            }
        }
    }

    /**
     * Returns true without checking whether VLC actually started.
     */
    fun resume(): Boolean {
        synchronized(lock) {
            startPlayback()
        }
        return true
    }

    fun pause(): Boolean {
        synchronized(lock) {
            player.pause()
        }
        return false
    }

    fun stop() {
        synchronized(lock) {
            player.stop()
            proxy.clearTargets()
        }
    }

    fun seekTo(positionMs: Long) {
        synchronized(lock) {
            // The target is stored first so that a player that is not running gets it applied
            // again by startPlayback; a running player has taken the seek, so the pending value is
            // cleared.
            val target = positionMs.coerceAtLeast(0L)
            pendingStartPositionMs = target
            player.setTime(target)
            if (player.isPlaying) {
                pendingStartPositionMs = 0L
            }
        }
    }

    /**
     * Not synchronized itself, since every caller already holds lock. The pending position is
     * applied after play() and then cleared, so a later resume does not jump back to it.
     */
    private fun startPlayback() {
        player.play()
        if (pendingStartPositionMs > 0L) {
            player.setTime(pendingStartPositionMs)
            pendingStartPositionMs = 0L
        }
    }

    fun release() {
        synchronized(lock) {
            // The listener is removed first, so no end or error event reaches onEnded or the
            // fallback during teardown.
            player.setEventListener(null)
            player.stop()
            player.release()
            proxy.close()
            // Released after the player that was created from it.
            libVlc.release()
            // Puts back the JVM proxy properties saved at construction.
            restoreProxyProperties(previousProxyProperties)
        }
    }
}

private const val TAG = "YcVlcPlayer"

internal fun configureVlcProxyBypass(): ProxyProperties {
    val previous = ProxyProperties(
        httpProxyHost = System.getProperty("http.proxyHost"),
        httpProxyPort = System.getProperty("http.proxyPort"),
        httpsProxyHost = System.getProperty("https.proxyHost"),
        httpsProxyPort = System.getProperty("https.proxyPort"),
        httpNonProxyHosts = System.getProperty("http.nonProxyHosts"),
        httpsNonProxyHosts = System.getProperty("https.nonProxyHosts")
    )
    // Loopback hosts are added so that requests to the local proxy skip any configured system
    // proxy.
    val localHosts = listOf("localhost", "127.*", "[::1]", "::1")
    val mergedHosts = (
        System.getProperty("http.nonProxyHosts")
            .orEmpty()
            .split('|')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        + localHosts
        )
        .distinct()
        .joinToString("|")
    clearProxyProperty("http.proxyHost")
    clearProxyProperty("http.proxyPort")
    clearProxyProperty("https.proxyHost")
    clearProxyProperty("https.proxyPort")
    System.setProperty("http.nonProxyHosts", mergedHosts)
    System.setProperty("https.nonProxyHosts", mergedHosts)
    return previous
}

/**
 * Leaves the property set to an empty string rather than absent.
 */
private fun clearProxyProperty(name: String) {
    System.clearProperty(name)
    System.setProperty(name, "")
}

internal fun restoreProxyProperties(previous: ProxyProperties) {
    restoreProxyProperty("http.proxyHost", previous.httpProxyHost)
    restoreProxyProperty("http.proxyPort", previous.httpProxyPort)
    restoreProxyProperty("https.proxyHost", previous.httpsProxyHost)
    restoreProxyProperty("https.proxyPort", previous.httpsProxyPort)
    restoreProxyProperty("http.nonProxyHosts", previous.httpNonProxyHosts)
    restoreProxyProperty("https.nonProxyHosts", previous.httpsNonProxyHosts)
}

private fun restoreProxyProperty(name: String, value: String?) {
    // A null saved value means the property was unset, so it is cleared instead of set.
    if (value == null) {
        System.clearProperty(name)
    } else {
        System.setProperty(name, value)
    }
}

internal fun buildAuthenticatedUrl(url: String, username: String, password: String): String {
    if (username.isBlank()) return url
    return runCatching {
        val uri = URI(url)
        val userInfo = "${encodeUserInfo(username)}:${encodeUserInfo(password)}"
        // Built from the raw parts: URI's multi-part constructor would quote every '%' again.
        val port = if (uri.port >= 0) ":${uri.port}" else ""
        "${uri.scheme}://$userInfo@${uri.host}$port${uri.rawPath}${uri.rawQuery?.let { "?$it" } ?: ""}${uri.rawFragment?.let { "#$it" } ?: ""}"
    }.getOrDefault(url)
}

internal fun shouldUseDirectPlayback(url: String, @Suppress("UNUSED_PARAMETER") verifySsl: Boolean): Boolean {
    // Only plain HTTP URLs go to VLC directly; everything else is served through the local proxy.
    return url.startsWith("http://", ignoreCase = true)
}

/**
 * URLEncoder writes a space as '+', which is turned into %20 for the user-info part.
 */
private fun encodeUserInfo(value: String): String {
    return URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")
}

/**
 * Rebuilds the URL from scheme, host, port, path, query and fragment, leaving out user info;
 * unparseable input is returned as given.
 */
internal fun redactUrl(url: String): String {
    return runCatching {
        val uri = URI(url)
        buildString {
            append(uri.scheme)
            append("://")
            append(uri.host)
            if (uri.port >= 0) append(":").append(uri.port)
            append(uri.rawPath)
            uri.rawQuery?.let { append("?").append(it) }
            uri.rawFragment?.let { append("#").append(it) }
        }
    }.getOrDefault(url)
}
