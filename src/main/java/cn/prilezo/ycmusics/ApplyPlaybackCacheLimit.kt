/*
 * Sets the playback cache size limit, then mirrors the same value into UI state.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.playback.PlaybackCache

import kotlinx.coroutines.flow.update

internal fun MainViewModel.applyPlaybackCacheLimit(maxBytes: Long) {
    PlaybackCache.setMaxBytes(maxBytes)
    _uiState.update { it.copy(playbackCacheMaxBytes = maxBytes) }
}
