/*
 * Wraps a delegate trust manager: client checks and accepted issuers pass straight through. Server
 * chains are checked by the delegate first, and only after a CertificateException is the chain
 * logged, its expired self-signed tail dropped and the check retried once. If nothing was dropped
 * or the retry fails, an exception propagates, so the trust decision always comes from the
 * delegate.
 */
package cn.prilezo.ycmusics.vlcplayer

import android.util.Log
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

internal class LegacyRootTrustManager(
    private val delegate: X509TrustManager,
) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        delegate.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // A null chain is rejected here rather than passed to the delegate.
        val normalizedChain = chain ?: throw CertificateException("Empty server certificate chain")
        try {
            delegate.checkServerTrusted(normalizedChain, authType)
        } catch (error: CertificateException) {
            Log.w("YcSslTrust", "Default SSL validation failed: ${error.message}")
            logCertificateChain(normalizedChain)
            val trimmedChain = trimExpiredSelfSignedRoot(normalizedChain)
            // The trim helper returns a same-length copy when it removes nothing, so equal sizes
            // mean the workaround does not apply and the original error is rethrown.
            if (trimmedChain.size == normalizedChain.size) {
                Log.w("YcSslTrust", "No expired self-signed root at chain tail; legacy-root workaround not applied")
                throw error
            }
            // The last certificate of the untrimmed chain is the one that was removed.
            Log.w("YcSslTrust", "Retrying SSL validation after removing expired chain-tail root: ${normalizedChain.last().subjectX500Principal.name}")
            try {
                delegate.checkServerTrusted(trimmedChain, authType)
                Log.i("YcSslTrust", "SSL validation succeeded after removing expired chain-tail root")
            } catch (retryError: CertificateException) {
                Log.w("YcSslTrust", "SSL validation still failed after removing expired chain-tail root: ${retryError.message}", retryError)
                // The retry's error replaces the original one seen by the caller.
                throw retryError
            }
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers
}
