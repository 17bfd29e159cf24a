/*
 * Tests the first starts of the app through its Compose semantics: saving the default config is
 * refused and the next start still opens on Settings, the form is filled and saved, and later
 * starts open on All songs from the cached library. Text fields are filled by calling their
 * SetText action directly, and taps go through swipe(). running holds the current launch, so
 * relaunch() and tearDown each end it once. Every screen visited is drawn to a PNG by shows().
 */
package cn.prilezo.ycmusics

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import cn.prilezo.ycmusics.data.SettingsStore
import cn.prilezo.ycmusics.data.WebDavConfig
import cn.prilezo.ycmusics.testing.AppHost
import cn.prilezo.ycmusics.testing.WebDavServer
import cn.prilezo.ycmusics.vlcplayer.wav
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Jobs 1 and 2: the start on Settings or All songs, the Settings form saved, and every screen drawn. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreensTest {
    /**
     * Serves the two short WAV tracks and the track list that the library loads.
     */
    private val server = WebDavServer()
    /**
     * Stays null until the first relaunch(), so tearDown ends nothing if the test fails before
     * launching.
     */
    private var running: AppHost.Launched? = null

    @After
    fun tearDown() {
        running?.end()
        server.close()
    }

    /** Ends the running app, if any, and starts it again as the launcher does. */
    private fun relaunch(): AppHost.Launched {
        // Ends the previous launch first so that only one activity and one view model are live at
        // a time.
        running?.end()
        return launchUi().also { running = it }
    }

    private fun AppHost.Launched.type(label: String, text: String) {
        // Fills the last node carrying the label by calling its SetText action directly, with no
        // keyboard involved; !! fails the test if that node has no such action.
        nodes(label).last().config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        // Idling lets the view model receive the text and the field recompose before the next
        // step.
        AppHost.idle()
    }

    @Test
    fun startsOnSettingsUntilSavedThenOnAllSongsAndDrawsEveryScreen() {
        listOf("One", "Two").forEach { server.put("/start/$it.wav", wav(1000)) }
        server.put("/track_list.json", """[{"name":"One.wav","path":"/start/One.wav","title":"One"},
            {"name":"Two.wav","path":"/start/Two.wav","title":"Two"}]""")
        var app = relaunch()
        app.viewModel.updateConfig(WebDavConfig())
        app.viewModel.saveConfig()
        // An error message is the sign that the save was refused; nothing is stored, so the next
        // start opens on Settings.
        AppHost.idleUntil(what = "refusal") { app.state.errorMessage != null }
        app = relaunch()
        assertEquals(AppScreen.Settings, app.state.screen)
        app.shows("保存配置", "settings")

        // Typed with spaces around it and a trailing slash; the saved config checked below holds
        // server.baseUrl without them.
        app.type("WebDAV 地址", " ${server.baseUrl}/ ")
        app.type("用户名", server.user)
        app.type("密码", server.password)
        // Taps the first toggleable node in the form; the config compared below expects verifySsl
        // = true.
        app.swipe(app.allNodes().first { SemanticsProperties.ToggleableState in it.config })
        app.swipe("保存配置")
        AppHost.idleUntil(what = "library") { app.state.tracks.size == 2 && !app.state.isLoading }
        val saved = WebDavConfig(server.baseUrl, server.user, server.password, verifySsl = true)
        assertEquals(saved, runBlocking { SettingsStore(RuntimeEnvironment.getApplication()).webDavConfig.first() })
        assertEquals(saved, app.state.config)
        assertEquals(AppScreen.AllSongs, app.state.screen)

        app = relaunch()
        AppHost.idleUntil(what = "cached library") { app.state.tracks.size == 2 }
        assertEquals(AppScreen.AllSongs, app.state.screen)
        app.shows("Two", "all-songs")
        app.swipe("我的歌单")
        app.shows("收藏", "playlists")
        app.swipe("系统推荐")
        app.shows("暂无系统推荐歌单", "system")
        app.swipe("设置")

        app.type("密码", "")
        app.swipe("保存配置")
        // The refusal below is only read once loading has stopped.
        AppHost.idleUntil { !app.state.isLoading }
        assertEquals("密码不能为空", app.state.errorMessage)
        assertEquals(AppScreen.Settings, app.state.screen)
        app.shows("密码不能为空", "settings-refused")
    }
}
