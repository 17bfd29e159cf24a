package cn.prilezo.ycmusics.playback

import cn.prilezo.ycmusics.vlcplayer.compatibilitySslContext
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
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
        val verifiedClient: OkHttpClient by lazy { buildClient(verifySsl = true) }
        val insecureClient: OkHttpClient by lazy { buildClient(verifySsl = false) }

        fun buildClient(verifySsl: Boolean): OkHttpClient {
            val builder = OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
            if (!verifySsl) {
                // Accepts any certificate; only used when SSL verification is turned off
                val trustManager = object : X509TrustManager {
                    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) = Unit
                    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) = Unit
                    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
                }
                val sslContext = SSLContext.getInstance("TLS").apply {
                    init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
                }
                builder.sslSocketFactory(sslContext.socketFactory, trustManager)
                builder.hostnameVerifier { _: String, _ -> true }
            } else {
                val (sslContext, trustManager) = compatibilitySslContext()
                builder.sslSocketFactory(sslContext.socketFactory, trustManager)
            }
            return builder.build()
        }
    }
}
