package cn.prilezo.ycmusics.playback

import cn.prilezo.ycmusics.data.WebDavClient
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OkHttp call factory for playback: each call reads the config at call time, adds its
 * Authorization header and goes through the client that matches its verifySsl.
 */
class PlaybackCallFactory(
    private val config: () -> PlaybackConnectionConfig = { PlaybackConnection.config }
) : Call.Factory {
    override fun newCall(request: Request): Call {
        val current = config()
        val authorized = if (current.authHeader.isBlank()) {
            request
        } else {
            request.newBuilder().header("Authorization", current.authHeader).build()
        }
        return (if (current.verifySsl) verifiedClient else insecureClient).newCall(authorized)
    }

    private companion object {
        val verifiedClient: OkHttpClient by lazy { WebDavClient.buildClient(verifySsl = true) }
        val insecureClient: OkHttpClient by lazy { WebDavClient.buildClient(verifySsl = false) }
    }
}
