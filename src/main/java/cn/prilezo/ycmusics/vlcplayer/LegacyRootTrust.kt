/*
 * Builds a TLS context whose only trust manager wraps the platform default X509 trust manager in
 * LegacyRootTrustManager, and holds the helpers that wrapper calls when default validation fails.
 * The trust manager is returned alongside the context so a caller can hand both on together.
 */
package cn.prilezo.ycmusics.vlcplayer

import android.util.Log
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

private const val TAG = "YcSslTrust"

fun compatibilitySslContext(): Pair<SSLContext, X509TrustManager> {
    val trustManager = LegacyRootTrustManager(defaultTrustManager())
    val context = SSLContext.getInstance("TLS")
    // Null key managers means no client certificate is offered; only server trust is customised
    // here.
    context.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
    return context to trustManager
}

// Returns a copy of the chain, without its last certificate if that one is an expired self-signed root.
internal fun trimExpiredSelfSignedRoot(
    chain: Array<out X509Certificate>,
): Array<X509Certificate> {
    // Chains of zero or one certificate are never trimmed, so a lone expired self-signed
    // certificate comes back unchanged.
    if (chain.size <= 1) return chain.map { it }.toTypedArray()
    val last = chain.last()
    // Self-signed is judged only by subject equalling issuer; no signature is checked here, and
    // the retry through the delegate still decides trust.
    val selfSigned = last.subjectX500Principal == last.issuerX500Principal
    val expired = last.notAfter.before(Date())
    // Example: a three-certificate chain ending in a self-signed root whose notAfter is already
    // past returns the first two certificates.
    return if (selfSigned && expired) {
        chain.copyOfRange(0, chain.size - 1).map { it }.toTypedArray()
    } else {
        chain.map { it }.toTypedArray()
    }
}

private fun defaultTrustManager(): X509TrustManager {
    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
    // A null KeyStore makes the factory load the platform default trust store; first() throws if
    // no X509TrustManager is produced.
    factory.init(null as KeyStore?)
    return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
}

/**
 * Logs one warning per certificate, starting with index 0, the server's own certificate.
 */
internal fun logCertificateChain(chain: Array<out X509Certificate>) {
    chain.forEachIndexed { index, certificate ->
        val subject = certificate.subjectX500Principal.name
        val issuer = certificate.issuerX500Principal.name
        val notBefore = certificate.notBefore
        val notAfter = certificate.notAfter
        val selfSigned = certificate.subjectX500Principal == certificate.issuerX500Principal
        Log.w(
            TAG,
            "chain[$index] subject=$subject; issuer=$issuer; notBefore=$notBefore; notAfter=$notAfter; selfSigned=$selfSigned",
        )
    }
}
