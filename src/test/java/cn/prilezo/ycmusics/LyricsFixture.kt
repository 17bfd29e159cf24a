package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.SavedPlaybackState
import cn.prilezo.ycmusics.data.SettingsStore
import cn.prilezo.ycmusics.data.WebDavConfig
import cn.prilezo.ycmusics.testing.AppHost
import cn.prilezo.ycmusics.testing.WebDavServer
import cn.prilezo.ycmusics.vlcplayer.wav
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * The app started against a rclone server holding track_list.json, "Artist - Title" tracks under /music (silent
 * generated WAVs for .wav names) and [files] (text or bytes), with its library loaded from Settings.
 */
class LyricsFixture(vararg names: String, files: Map<String, Any> = emptyMap()) : AutoCloseable {
    val server = WebDavServer()
    val app: AppHost.Launched
    val vm get() = app.viewModel
    val state get() = app.state

    init {
        server.put("/track_list.json", JSONArray(names.map {
            JSONObject().put("name", it).put("path", "/music/$it").put("artist", it.substringBefore(" - ", ""))
                .put("title", it.substringBeforeLast('.').substringAfter(" - "))
        }).toString())
        names.filter { it.endsWith(".wav") }.forEach { server.put("/music/$it", wav(600_000)) }
        files.forEach { (path, data) -> if (data is String) server.put(path, data) else server.put(path, data as ByteArray) }
        app = launch(WebDavConfig(server.baseUrl, server.user, server.password))
        vm.loadLibrary()
        idleUntil("library") { tracks.size == names.size && !isLoading }
    }

    /**
     * Plays the named track from All songs until its position moves, then pauses it. The test classes play
     * through PacedAudioTrack, so a track takes its real time and doesn't end meanwhile.
     */
    fun play(name: String) {
        vm.playTrack(state.tracks.first { it.name == name })
        idleUntil("playback of $name") { currentTrack?.name == name && positionMs > 0 }
        vm.playPause()
        idleUntil("pause") { !isPlaying }
    }

    /** Runs the main looper until [done] holds, its clock moving 200 ms a step so the app's progress poll runs. */
    fun idleUntil(what: String, done: AppUiState.() -> Boolean) = try {
        AppHost.idleUntil(20_000, what) { state.done().also { if (!it) ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS) } }
    } catch (e: IllegalStateException) {
        throw AssertionError("${e.message} in $state", e)
    }

    /** Lets [seconds] of the main looper's clock pass (the progress poll reads the player each second). */
    fun tick(seconds: Int) = repeat(seconds * 5) { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); Thread.sleep(20) }

    override fun close() {
        app.end()
        server.close()
    }

    companion object {
        /** Saves [config] and nothing to restore (the settings store is process-wide), then starts the app. */
        fun launch(config: WebDavConfig): AppHost.Launched {
            runBlocking {
                SettingsStore(RuntimeEnvironment.getApplication()).apply {
                    saveWebDavConfig(config)
                    savePlaybackState(SavedPlaybackState())
                }
            }
            return AppHost.launch()
        }
    }
}
