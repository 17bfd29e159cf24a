/*
 * Seeks by restarting the track at the target position through the current engine with forceVlc
 * set.
 */
package cn.prilezo.ycmusics

import androidx.media3.session.MediaController

import cn.prilezo.ycmusics.data.Track

internal suspend fun MainViewModel.seekToInternal(
    state: AppUiState,
    player: MediaController,
    track: Track,
    targetPositionMs: Long,
) {
    // The queue is the first non-empty list among the queue, the filtered tracks and all tracks.
    val visibleQueue = state.queue.ifEmpty {
        state.filteredTracks.ifEmpty {
            state.tracks
        }
    }
    // autoPlay follows isPlaying, so a paused track stays paused.
    playWithCurrentEngine(
        player = player,
        config = state.config,
        queue = visibleQueue,
        track = track,
        positionMs = targetPositionMs,
        autoPlay = state.isPlaying,
        forceVlc = true,
    )
}
