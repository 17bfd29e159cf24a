/*
 * Passes play/pause, next and previous action strings to whichever single handler was registered
 * last. Registering null detaches it, and a dispatch with no handler does nothing.
 */
package cn.prilezo.ycmusics

/**
 * 播放操作总线：把收到的播放操作转交给当前注册的 handler。
 */
object PlaybackActionBus {
    const val ACTION_PLAY_PAUSE: String = "cn.prilezo.ycmusics.action.PLAY_PAUSE"
    const val ACTION_NEXT: String = "cn.prilezo.ycmusics.action.NEXT"
    const val ACTION_PREVIOUS: String = "cn.prilezo.ycmusics.action.PREVIOUS"

    interface Handler {
        fun onPlaybackAction(action: String)
    }

    @Volatile
    private var handler: Handler? = null

    fun register(handler: Handler?) {
        this.handler = handler
    }

    fun dispatch(action: String) {
        handler?.onPlaybackAction(action)
    }
}
