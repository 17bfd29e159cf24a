/*
 * Tests three Settings jobs by calling the view model of MainActivity directly and checking its
 * state: the update check, sharing and clearing the diagnostic log, and the cache-size and
 * loudness settings. Each test runs inside settings(), which launches the app with an empty WebDAV
 * config and always ends it. Jobs that report through the busy status go through busy(), which
 * waits for the job to start and then to finish before it reads the message. Activities the jobs
 * start are read back from Robolectric's shadow of the application.
 */
package cn.prilezo.ycmusics

import android.content.Intent
import android.net.Uri
import cn.prilezo.ycmusics.data.UpdateInfo
import cn.prilezo.ycmusics.data.WebDavConfig
import cn.prilezo.ycmusics.testing.AppHost
import cn.prilezo.ycmusics.testing.ServiceStub
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Settings screen's jobs besides the WebDAV ones, run through MainActivity's view model (no WebDAV config). */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    /**
     * The Robolectric application; the log directory, the shadowed started activities and the
     * settings all hang off it.
     */
    private val context = RuntimeEnvironment.getApplication()

    /** Starts the app on Settings (no WebDAV config saved), runs [block] and ends the app. */
    private fun settings(block: (AppHost.Launched) -> Unit) = LyricsFixture.launch(WebDavConfig()).let { app ->
        try {
            block(app)
        } finally {
            // In a finally block, so a failed assertion inside block still closes the app before
            // the next test launches its own.
            app.end()
        }
    }

    /**
     * Runs a Settings job that reports through the busy status, and returns what it shows. A quick job can
     * end within one idle of the looper, so its start is also seen by a status that differs from before.
     */
    private fun AppHost.Launched.busy(job: MainViewModel.() -> Unit): String? {
        // A status message wins over an error message, both here and in the returned value, so a
        // job is judged by the same field before and after.
        val before = state.statusMessage ?: state.errorMessage
        viewModel.job()
        // Example: a check that sets and clears isLoading within one idle is never seen loading,
        // but its new message differs from the null or older one in before, so this wait still
        // ends.
        AppHost.idleUntil(what = "job start") { state.isLoading || (state.statusMessage ?: state.errorMessage) != before }
        AppHost.idleUntil(what = "job end") { !state.isLoading }
        return state.statusMessage ?: state.errorMessage
    }

    @Test
    fun updateCheckOffersANewerVersionAndOpensItsDownload() = settings { app ->
        val latest = File(ServiceStub.start().updates, "app/latest.json").apply { parentFile!!.mkdirs() }
        latest.writeText("""{"versionCode":120,"versionName":"1.2.0","apkUrl":"https://updates.example/yc.apk","releaseNotes":"Faster"}""")
        assertEquals("发现新版本：1.2.0", app.busy { checkForUpdates() })
        // The parsed reply is kept in state as the offer behind the update dialog.
        assertEquals(UpdateInfo(120, "1.2.0", "https://updates.example/yc.apk", "Faster", false), app.state.updateInfo)
        app.viewModel.openUpdateDownload()
        // nextStartedActivity takes the intent that openUpdateDownload started, so it can only be
        // read once.
        val download = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://updates.example/yc.apk"), download.action to download.data)
        app.viewModel.dismissUpdateDialog()

        // This reply is not treated as a newer version, so the status reports the current one and
        // no offer is made.
        latest.writeText("""{"versionCode":119,"versionName":"1.1.9","apkUrl":"https://updates.example/yc.apk"}""")
        assertEquals("当前已是最新版本：1.1.9", app.busy { checkForUpdates() })
        // A body that is not JSON gives a format error, not a crash.
        latest.writeText("<html>maintenance</html>")
        assertEquals("检查更新失败：更新信息格式不正确（服务器未返回 JSON），请稍后再试", app.busy { checkForUpdates() })
        // With the file gone the stub answers 404, and the HTTP status shows in the error.
        latest.delete()
        assertEquals("检查更新失败：HTTP 404", app.busy { checkForUpdates() })
        assertEquals(null, app.state.updateInfo)
    }

    @Test
    fun diagnosticLogIsSharedAsAZipAndCleared() = settings { app ->
        DiagLogger.log(context, "Test", "hello log")
        val logs = File(context.cacheDir, "diag-logs")
        // The log is written to disk asynchronously, so sharing waits until a file exists.
        AppHost.idleUntil(what = "log written") { logs.listFiles().orEmpty().isNotEmpty() }
        app.viewModel.shareDiagnosticLog()
        val chooser = shadowOf(context).nextStartedActivity
        // The chooser wraps the real send intent in EXTRA_INTENT, and that intent carries the
        // zip's FileProvider Uri in EXTRA_STREAM.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val zip = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(
            listOf(Intent.ACTION_CHOOSER, "application/zip", "content://cn.prilezo.ycmusics.fileprovider/cache/diag-logs/diag-current.zip"),
            listOf(chooser.action, send.type, zip.toString())
        )
        // The zip is read straight from the cache file the Uri points to; its first entry holds
        // the logged line in the form "[Test] hello log".
        ZipInputStream(File(logs, "diag-current.zip").inputStream()).use {
            assertTrue(it.nextEntry!!.name.startsWith("diag-"))
            assertTrue(it.readBytes().decodeToString().contains("[Test] hello log"))
        }

        app.viewModel.clearDiagnosticLogs()
        assertEquals("诊断日志已清理", app.state.statusMessage)
        // Clearing removes every file in the directory, including the zip made by sharing.
        assertEquals(0, logs.listFiles()!!.size)
    }

    @Test
    fun cacheSizeAndLoudnessSettingsPersistIntoTheNextStart() {
        // The first launch stores 1L shl 30 bytes (1,073,741,824, 1 GiB) and turns loudness
        // normalization off; infix shl binds tighter than ==, so the wait compares against the
        // shifted value.
        settings { app ->
            app.viewModel.setPlaybackCacheMaxBytes(1L shl 30)
            AppHost.idleUntil(what = "cache size") { app.state.playbackCacheMaxBytes == 1L shl 30 }
            assertEquals("缓存大小已保存，重启播放服务后完全生效", app.state.statusMessage)
            app.viewModel.setLoudnessNormalization(false)
            AppHost.idleUntil(what = "loudness") { !app.state.loudnessNormalization }
            assertEquals("已关闭音量均衡", app.state.statusMessage)
        }
        // The second launch must read both values back from storage. It then sets loudness on and
        // the cache to 5L shl 30 (5 GiB) and waits until state shows both, so the writes are done
        // before the app ends.
        settings { app ->
            assertEquals((1L shl 30) to false, app.state.playbackCacheMaxBytes to app.state.loudnessNormalization)
            app.viewModel.setLoudnessNormalization(true)
            app.viewModel.setPlaybackCacheMaxBytes(5L shl 30)
            AppHost.idleUntil(what = "defaults back") { app.state.loudnessNormalization && app.state.playbackCacheMaxBytes == 5L shl 30 }
        }
    }
}
