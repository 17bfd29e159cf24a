// Stand-in for the native libVLC engine, which cannot run on this JVM: only the members the app
// calls. See README (stubs/libvlc).
package org.videolan.libvlc

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Plays a [Media] without decoding it: play() opens the media's URL on a worker thread, and a
 * failure raises EncounteredError. While playing, the time runs with the clock from the position
 * set by setTime; at the end of a known length EndReached is raised. Events reach the listener on
 * the main thread, as the engine delivers them.
 */
class MediaPlayer(libVlc: LibVLC) {
    class Event(val type: Int) {
        companion object {
            const val EndReached = 0x109
            const val EncounteredError = 0x10a
        }
    }

    fun interface EventListener {
        fun onEvent(event: Event)
    }

    private val lock = Any()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: EventListener? = null
    private var current: Media? = null
    private var playing = false
    private var opened = false
    private var lengthMs = -1L
    private var baseTimeMs = 0L
    private var startedAtMs = 0L
    // Bumped by every change of media or position, so work scheduled before it is dropped.
    private var generation = 0
    // Bumped by every open and stop, so a late open result of an older request is dropped.
    private var openId = 0
    private var endTask: ScheduledFuture<*>? = null

    val media: Media?
        get() = synchronized(lock) { current }

    val isPlaying: Boolean
        get() = synchronized(lock) { playing }

    val time: Long
        get() = synchronized(lock) { if (current == null) -1L else currentTimeMs() }

    val length: Long
        get() = synchronized(lock) { lengthMs }

    fun setEventListener(listener: EventListener?) {
        synchronized(lock) { this.listener = listener }
    }

    fun setMedia(media: Media?) {
        synchronized(lock) {
            stopLocked()
            current = media
            lengthMs = -1L
        }
    }

    fun play() {
        synchronized(lock) {
            val media = current ?: return
            if (playing) return
            playing = true
            startedAtMs = now()
            generation++
            if (opened) {
                scheduleEnd()
                return
            }
            opened = true
            val id = ++openId
            thread(isDaemon = true, name = "LibVLCStandIn-open") {
                val result = runCatching { media.open() }
                synchronized(lock) {
                    if (openId != id) return@thread
                    result.onSuccess { length ->
                        lengthMs = length
                        if (playing) scheduleEnd()
                    }.onFailure {
                        playing = false
                        opened = false
                        baseTimeMs = 0L
                        post(Event.EncounteredError)
                    }
                }
            }
        }
    }

    fun pause() {
        synchronized(lock) {
            if (!playing) return
            baseTimeMs = currentTimeMs()
            playing = false
            generation++
            endTask?.cancel(false)
        }
    }

    fun stop() {
        synchronized(lock) { stopLocked() }
    }

    fun setTime(time: Long) {
        synchronized(lock) {
            baseTimeMs = if (lengthMs > 0) time.coerceIn(0L, lengthMs) else time.coerceAtLeast(0L)
            startedAtMs = now()
            generation++
            if (playing) scheduleEnd()
        }
    }

    fun release() {
        synchronized(lock) {
            stopLocked()
            current = null
            listener = null
        }
    }

    private fun stopLocked() {
        playing = false
        opened = false
        baseTimeMs = 0L
        generation++
        openId++
        endTask?.cancel(false)
    }

    private fun currentTimeMs(): Long {
        val time = if (playing) baseTimeMs + now() - startedAtMs else baseTimeMs
        return if (lengthMs > 0) time.coerceAtMost(lengthMs) else time
    }

    private fun scheduleEnd() {
        endTask?.cancel(false)
        if (lengthMs <= 0) return
        val endGeneration = generation
        endTask = timer.schedule({
            synchronized(lock) {
                if (generation != endGeneration || !playing) return@schedule
                baseTimeMs = lengthMs
                playing = false
                opened = false
                post(Event.EndReached)
            }
        }, (lengthMs - currentTimeMs()).coerceAtLeast(0L), TimeUnit.MILLISECONDS)
    }

    private fun now(): Long = System.nanoTime() / 1_000_000

    private fun post(type: Int) {
        mainHandler.post { synchronized(lock) { listener }?.onEvent(Event(type)) }
    }

    private companion object {
        val timer = Executors.newSingleThreadScheduledExecutor { task -> Thread(task, "LibVLCStandIn-clock").apply { isDaemon = true } }
    }
}
