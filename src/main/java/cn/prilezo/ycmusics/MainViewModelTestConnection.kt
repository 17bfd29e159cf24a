/*
 * Returns the repository's connection-test text for the given WebDAV config unchanged.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.WebDavConfig

internal suspend fun MainViewModel.testConnectionStatus(config: WebDavConfig): String {
    return repository.testConnection(config)
}
