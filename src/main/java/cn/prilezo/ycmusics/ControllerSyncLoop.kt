/*
 * Polls playback state about once a second until the calling coroutine is cancelled, checking the
 * engine on each pass to choose VLC or the controller.
 */
package cn.prilezo.ycmusics

import androidx.media3.session.MediaController

import kotlinx.coroutines.delay

suspend fun syncControllerLoop(viewModel: MainViewModel, player: MediaController) {
    while (true) {
        if (viewModel.playbackEngine == PlaybackEngine.Vlc) {
            viewModel.syncVlcPlayer()
        } else {
            viewModel.syncPlayer(player)
        }
        delay(1000)
    }
}
