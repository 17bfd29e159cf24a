/*
 * Renames a track's file through the repository and applies the mutation to state. It returns a
 * status naming the updated track, or the trimmed requested name if none is returned.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.Track

internal suspend fun MainViewModel.renameTrackFileMessage(track: Track, newName: String): String {
    val result = repository.renameTrackFile(
        config = _uiState.value.config,
        track = track,
        newFileName = newName,
        currentTracks = _uiState.value.tracks,
        currentPlaylists = _uiState.value.playlists
    )
    applyTrackFileMutation(track.path, result)
    return "文件已重命名：${result.updatedTrack?.name ?: newName.trim()}"
}
