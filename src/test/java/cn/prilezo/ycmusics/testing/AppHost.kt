package cn.prilezo.ycmusics.testing

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaSessionService
import cn.prilezo.ycmusics.MainActivity
import cn.prilezo.ycmusics.MainViewModel
import cn.prilezo.ycmusics.PlaybackService
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * The host's part of a run, which Android does on a device: it starts PlaybackService and binds it when the
 * app's MediaController asks, launches MainActivity, and runs the main looper. No app logic lives here.
 */
object AppHost {
    fun bindPlaybackService(): PlaybackService {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(PlaybackService::class.java).create().get()
        val binder = service.onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
        return service
    }

    /** Starts the app as the launcher does; the view model is the one MainActivity uses. */
    fun launch(): Launched {
        // Lifecycle's AndroidViewModelFactory keeps the first Application in a static field, while Robolectric
        // makes a new one per test: forget it, so the view model gets this test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        val service = bindPlaybackService()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val viewModel = ViewModelProvider(controller.get())[MainViewModel::class.java]
        idle()
        return Launched(controller, viewModel, service)
    }

    class Launched(
        val controller: ActivityController<MainActivity>,
        val viewModel: MainViewModel,
        val service: PlaybackService? = null,
    ) : AutoCloseable {
        val activity: MainActivity get() = controller.get()
        val state get() = viewModel.uiState.value

        /** Ends the activity and the service (Media3 allows one session of an id at a time). */
        override fun close() {
            controller.pause().stop().destroy()
            service?.onDestroy()
        }
    }

    /** Runs the main looper for [ms] of wall time, letting background work (IO, players) go on meanwhile. */
    fun idle(ms: Long = 100) {
        val end = System.currentTimeMillis() + ms
        do {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    /** Runs the main looper until [done] holds; fails after [timeoutMs]. */
    fun idleUntil(timeoutMs: Long = 10_000, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    /** Draws the activity's window into a PNG (the test class needs @GraphicsMode(NATIVE)). */
    fun screenshot(activity: MainActivity, file: File): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
