package cn.prilezo.ycmusics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the VLC notification's prev/play-pause/next taps and hands the action to the bus.
 */
class PlaybackActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        intent.action?.let(PlaybackActionBus::dispatch)
    }
}
