/*
 * Forwards Media3 player callbacks to the view model: each batch of events triggers a full player
 * sync, and playback errors go to its handler.
 */
package cn.prilezo.ycmusics

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class ControllerPlayerListener(
    private val viewModel: MainViewModel,
) : Player.Listener {
    override fun onEvents(player: Player, events: Player.Events) {
        viewModel.syncPlayer(player)
    }

    override fun onPlayerError(error: PlaybackException) {
        viewModel.handleMedia3PlaybackError(error)
    }
}
