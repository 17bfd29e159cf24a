/*
 * Syncs the WebDAV lyrics cache for the current tracks and shows each progress callback's file
 * name and done/total in statusMessage. An empty track list returns early without calling the
 * repository.
 */
package cn.prilezo.ycmusics

import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.syncLyricsStatus(): String {
    val current = _uiState.value
    val tracks = current.tracks
    if (tracks.isEmpty()) {
        return "当前曲库为空，请先同步曲库"
    }

    val result = repository.syncWebDavLyricsCache(
        config = current.config,
        tracks = tracks
    ) { done, total, fileName ->
        _uiState.update {
            it.copy(statusMessage = "$fileName（$done/$total）")
        }
    }

    return "歌词同步完成：同步 ${result.synced} 首，已有 ${result.skipped} 首，未找到 ${result.failed} 首"
}
