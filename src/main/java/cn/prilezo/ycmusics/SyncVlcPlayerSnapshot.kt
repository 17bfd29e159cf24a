/*
 * Takes a snapshot of the VLC player on the main dispatcher and suspends the caller until it is
 * ready.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.vlcplayer.VlcAudioPlayer
import cn.prilezo.ycmusics.vlcplayer.VlcPlaybackSnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainViewModel.syncVlcPlayerSnapshot(player: VlcAudioPlayer): VlcPlaybackSnapshot {
    return withContext(Dispatchers.Main) {
        player.snapshot()
    }
}
