package cn.prilezo.ycmusics.playback

/**
 * Credentials and TLS choice for playback requests; an empty authHeader sends no Authorization.
 */
data class PlaybackConnectionConfig(
    val authHeader: String = "",
    val verifySsl: Boolean = false
)

/**
 * The connection the app's player uses; the view model replaces it when the WebDAV config changes.
 */
object PlaybackConnection {
    @Volatile
    var config: PlaybackConnectionConfig = PlaybackConnectionConfig()
        private set

    fun setConfig(config: PlaybackConnectionConfig) {
        this.config = config
    }
}
