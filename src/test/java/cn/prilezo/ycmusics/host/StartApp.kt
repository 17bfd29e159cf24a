package cn.prilezo.ycmusics.host

import cn.prilezo.ycmusics.data.WebDavConfig
import cn.prilezo.ycmusics.testing.AppHost
import cn.prilezo.ycmusics.testing.ServiceStub
import cn.prilezo.ycmusics.testing.WebDavServer
import cn.prilezo.ycmusics.vlcplayer.wav
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's host part (`mvn -B verify -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`), no app
 * logic: serves a library folder with rclone WebDAV (-Dstart.library=DIR, else a small demo library), or uses
 * -Dstart.url/-Dstart.user/-Dstart.password; starts the service stub; launches MainActivity; enters and saves that
 * WebDAV config the way the Settings form does; writes a PNG of the screen (-Dstart.png, default
 * target/start/screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val url = System.getProperty("start.url")
        val server = if (url == null) WebDavServer() else null
        try {
            server?.let(::serveLibrary)
            ServiceStub.start()
            val app = AppHost.launch()
            val config = if (server != null) WebDavConfig(server.baseUrl, server.user, server.password)
            else WebDavConfig(url, System.getProperty("start.user", ""), System.getProperty("start.password", ""))
            app.viewModel.updateConfig(config)
            app.viewModel.saveConfig()
            AppHost.idleUntil(120_000, "the library") { app.state.tracks.isNotEmpty() || app.state.errorMessage != null }
            AppHost.idle(500)
            val png = AppHost.screenshot(app.activity, File(System.getProperty("start.png", "target/start/screen.png")))
            val state = app.state
            println("YC Musics: ${state.screen}, ${state.tracks.size} tracks, ${state.errorMessage ?: state.statusMessage}")
            println("Screen: ${png.absolutePath}")
        } finally {
            server?.close()
        }
    }

    private fun serveLibrary(server: WebDavServer) {
        val library = System.getProperty("start.library")?.let(::File)
        if (library != null) {
            library.copyRecursively(server.root, overwrite = true)
            return
        }
        val songs = listOf("Morning Light" to "Ann", "River Road" to "Ben", "晚风" to "Chen")
        songs.forEach { (title, _) -> server.put("/Demo/$title.wav", wav(3000)) }
        server.put("/track_list.json", songs.joinToString(",", "[", "]") { (title, artist) ->
            """{"name":"$title.wav","path":"/Demo/$title.wav","title":"$title","artist":"$artist","duration_ms":3000}"""
        })
    }
}
