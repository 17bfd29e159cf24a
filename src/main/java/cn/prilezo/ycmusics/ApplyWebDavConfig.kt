/*
 * Stores a WebDAV config in UI state, picks the screen, updates the playback connection and may
 * load the cached library.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.WebDavConfig

import kotlinx.coroutines.flow.update

internal fun MainViewModel.applyWebDavConfig(config: WebDavConfig) {
    _uiState.update {
        // An incomplete config forces Settings; a complete one moves Settings to AllSongs and
        // keeps any other screen.
        it.copy(
            config = config,
            screen = if (!config.isComplete) AppScreen.Settings else if (it.screen == AppScreen.Settings) AppScreen.AllSongs else it.screen
        )
    }
    updatePlaybackConnection(config)
    if (config.isComplete && _uiState.value.tracks.isEmpty()) loadCachedLibrary()
}
