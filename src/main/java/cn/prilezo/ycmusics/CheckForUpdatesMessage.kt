/*
 * Fetches the latest release info off the main thread and returns a user-facing message;
 * updateInfo is stored in state only when versionCode exceeds 119 and the APK URL is non-blank.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.UpdateClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.checkForUpdatesMessage(): String {
    val update = withContext(Dispatchers.IO) {
        UpdateClient().fetchLatest()
    }
    if (update.versionCode <= 119) {
        return "当前已是最新版本：1.1.9"
    }
    if (update.apkUrl.isBlank()) {
        return "发现新版本，但下载地址为空"
    }
    _uiState.update { it.copy(updateInfo = update) }
    return "发现新版本：${update.versionName}"
}
