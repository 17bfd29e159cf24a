/*
 * Deletes a track's file through the repository, using the current config, tracks and playlists.
 * It then applies the result to the view model and returns a confirmation naming the track.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.Track

suspend fun performDeleteTrackFile(viewModel: MainViewModel, track: Track): String {
    val result = viewModel.repository.deleteTrackFile(
        config = viewModel._uiState.value.config,
        track = track,
        currentTracks = viewModel._uiState.value.tracks,
        currentPlaylists = viewModel._uiState.value.playlists,
    )
    viewModel.applyTrackFileMutation(track.path, result)
    return "文件已删除：${track.name}"
}
