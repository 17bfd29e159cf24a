package cn.prilezo.ycmusics

import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import cn.prilezo.ycmusics.data.PlayMode
import cn.prilezo.ycmusics.data.SavedPlaybackState
import cn.prilezo.ycmusics.data.SettingsStore
import cn.prilezo.ycmusics.data.WebDavConfig
import cn.prilezo.ycmusics.testing.AppHost
import cn.prilezo.ycmusics.testing.ServiceStub
import cn.prilezo.ycmusics.testing.WebDavServer
import cn.prilezo.ycmusics.vlcplayer.wav
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * AppHost.launch() for a test that reads the Compose UI: Compose keeps the main thread's UI dispatcher, bound to the
 * Choreographer of the test that made it; Robolectric makes a new one per test, so the old dispatcher is dropped.
 */
internal fun launchUi(): AppHost.Launched {
    (AndroidUiDispatcher::class.java.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
    return AppHost.launch()
}

/** close(), then the main looper's pending frames run, so that no UI task is dropped half done at the test's end. */
internal fun AppHost.Launched.end() {
    close()
    repeat(5) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS) }
}

/**
 * The semantics nodes of the activity's Compose tree, merged as a user perceives them, after the frames due in the
 * next 100 ms of the main looper's clock (the paused looper's clock stands still otherwise, and so would recomposition).
 */
@OptIn(ExperimentalComposeUiApi::class)
internal fun AppHost.Launched.allNodes(): List<SemanticsNode> {
    val content = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
    val root = content.getChildAt(0) as RootForTest
    root.measureAndLayoutForTest()
    return root.semanticsOwner.getAllSemanticsNodes(true)
}

/** The nodes whose text or content description is [label]. */
internal fun AppHost.Launched.nodes(label: String) = allNodes().filter { node ->
    node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } ||
        label in node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
}

/** A finger put on the last [label] node's centre, moved by (dx, dy) in ten steps and lifted (a tap when both are 0). */
internal fun AppHost.Launched.swipe(label: String, dx: Float = 0f, dy: Float = 0f) = swipe(nodes(label).last(), dx, dy)

internal fun AppHost.Launched.swipe(node: SemanticsNode, dx: Float = 0f, dy: Float = 0f) {
    val centre = node.boundsInWindow.center
    val start = SystemClock.uptimeMillis()
    fun send(action: Int, step: Int) = activity.window.decorView.dispatchTouchEvent(
        MotionEvent.obtain(start, start + step * 10L, action, centre.x + dx * step / 10, centre.y + dy * step / 10, 0)
    )
    send(MotionEvent.ACTION_DOWN, 0)
    for (step in 1..10) send(MotionEvent.ACTION_MOVE, step)
    send(MotionEvent.ACTION_UP, 10)
    AppHost.idle(300)
}

/** Draws the screen into target/screens/[name].png and checks that [label] is on it. */
internal fun AppHost.Launched.shows(label: String, name: String) {
    val found = nodes(label)
    assertTrue(AppHost.screenshot(activity, File("target/screens/$name.png")).length() > 0)
    assertTrue(label, found.isNotEmpty())
}

/**
 * Job 32 through real touches on MainActivity: the mini player's swipes and queue, the full player and its action
 * panel pages, the landscape layout. The tracks are .ape, so the VLC engine plays them at the wall clock's pace.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PlayerUITest {
    private val server = WebDavServer()
    private lateinit var app: AppHost.Launched

    @After
    fun tearDown() {
        app.end()
        server.close()
    }

    private fun launchPlaying() {
        val titles = listOf("Alpha", "Beta", "Gamma")
        titles.forEach { server.put("/ui/$it.ape", wav(120_000)) }
        server.put("/track_list.json", titles.joinToString(",", "[", "]") {
            """{"name":"$it.ape","path":"/ui/$it.ape","title":"$it","artist":"Ui"}"""
        })
        // The saved playback state is process-wide: none is restored here.
        runBlocking { SettingsStore(RuntimeEnvironment.getApplication()).savePlaybackState(SavedPlaybackState()) }
        ServiceStub.start()
        app = launchUi()
        app.viewModel.updateConfig(WebDavConfig(server.baseUrl, server.user, server.password))
        app.viewModel.saveConfig()
        AppHost.idleUntil(what = "library") { app.state.tracks.size == 3 }
        app.viewModel.setPlayModeFromUi(PlayMode.Sequence)
        app.viewModel.playTrack(app.state.tracks[0], app.state.tracks)
        AppHost.idleUntil(what = "playing") { app.state.isPlaying && app.state.currentTrack?.title == "Alpha" }
        // The play mode's save (1 s later) and its echo through the settings store are done before any touch.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        AppHost.idle(500)
    }

    private fun AppHost.Launched.playing(title: String) =
        AppHost.idleUntil(what = title) { state.currentTrack?.title == title }

    @Test
    fun miniPlayerSwipesQueueAndFullPlayerPages() {
        // Under 56 dp a drag does nothing; past it, sideways skips.
        launchPlaying()
        app.swipe("Alpha", dx = -80f)
        assertEquals("Alpha", app.state.currentTrack?.title)
        app.swipe("Alpha", dx = -300f)
        app.playing("Beta")
        app.swipe("Beta", dx = 300f)
        app.playing("Alpha")
        app.swipe("更多")
        app.shows("播放队列 · 3 首", "mini-queue")
        // The queue takes vertical drags; the player stays.
        app.swipe("Beta · Ui", dy = 300f)
        assertFalse(app.state.miniPlayerDismissed)
        app.swipe("列表循环")
        assertEquals(PlayMode.RepeatAll, app.state.playMode)
        app.swipe("Gamma · Ui")
        app.playing("Gamma")

        app.swipe("Gamma", dy = -300f)
        assertTrue(app.state.playerExpanded)
        app.shows("正在播放", "full")
        app.swipe("更多")
        app.shows("/ui/Gamma.ape", "panel-info")
        app.swipe("队列")
        app.shows("▶ 3. Gamma", "panel-queue")
        app.swipe("歌词调整")
        app.shows("保存调整", "panel-lyric")
        app.swipe("关闭")
        app.swipe("收起")
        assertFalse(app.state.playerExpanded)

        app.swipe("Gamma", dy = 300f)
        assertTrue(app.state.miniPlayerDismissed)
        assertTrue(app.nodes("下一首").isEmpty())
    }

    @Test
    fun aRowTappedAfterASearchPlaysTheListShown() {
        // A drag across the row for Gamma starts its tap detector; the row stays composed while the search narrows
        // the list around it.
        launchPlaying()
        app.swipe("Gamma", dy = 300f)
        app.viewModel.setSearchQuery("Gamma")
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        AppHost.idleUntil(what = "search") { app.state.filteredTracks.size == 1 }
        app.swipe("Gamma")
        // A tap counts once the double-tap timeout has passed.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        app.playing("Gamma")
        assertEquals(listOf("Gamma"), app.state.queue.map { it.title })
    }

    @Test
    fun landscapeShowsListsBesideTheMiniPlayer() {
        RuntimeEnvironment.setQualifiers("+land")
        launchPlaying()
        app.shows("Gamma · Ui", "landscape")
        app.swipe("Alpha", dx = -300f)
        app.playing("Beta")
        app.swipe("Beta", dy = -300f)
        app.shows("正在播放", "landscape-full")
    }
}
