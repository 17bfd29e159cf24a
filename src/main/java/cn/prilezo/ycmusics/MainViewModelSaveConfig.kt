/*
 * Saves the config, points playback at it and returns a fixed status message.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.WebDavConfig

internal suspend fun MainViewModel.saveConfig(normalized: WebDavConfig): String {
    repository.saveWebDavConfig(normalized)
    updatePlaybackConnection(normalized)
    return "配置已保存"
}
