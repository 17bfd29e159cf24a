package cn.prilezo.ycmusics.stub

import cn.prilezo.ycmusics.data.UpdateClient
import cn.prilezo.ycmusics.data.UpdateInfo
import cn.prilezo.ycmusics.data.WebDavException
import cn.prilezo.ycmusics.testing.ServiceStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Check for updates against the stub of updates.example. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val latest = File(ServiceStub.start().updates, "app/latest.json").apply { parentFile.mkdirs() }

    @Test
    fun readsTheServersLatestVersion() {
        latest.writeText(
            """{"versionCode":120,"versionName":"1.2.0","apkUrl":"https://updates.example/yc.apk","forceUpdate":true}"""
        )
        assertEquals(
            UpdateInfo(120, "1.2.0", "https://updates.example/yc.apk", "", true),
            UpdateClient().fetchLatest()
        )
    }

    @Test
    fun badAnswersBecomeMessages() {
        latest.writeText("<html>maintenance</html>")
        assertEquals(
            "检查更新失败：更新信息格式不正确（服务器未返回 JSON），请稍后再试",
            assertThrows(WebDavException::class.java) { UpdateClient().fetchLatest() }.message
        )
        latest.delete()
        assertEquals(
            "检查更新失败：HTTP 404",
            assertThrows(WebDavException::class.java) { UpdateClient().fetchLatest() }.message
        )
    }
}
