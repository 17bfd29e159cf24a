/*
 * Checks two pure helpers of the VLC player package. The first builds an HTTP URL with credentials
 * in its user info and redacts it again; the second trims an expired self-signed certificate from
 * the end of a chain. Certificates are parsed from inline Base64 DER with the JDK's X.509 factory,
 * so no files or network are needed.
 */
package cn.prilezo.ycmusics.vlcplayer

import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test

class VlcRulesTest {
    @Test
    fun authenticatedUrlEncodesCredentialsOnceAndRedactionDropsThem() {
        val url = "http://h:8080/a%20b/%E9%9F%B3.ape?x=1"
        // The @, space, : and / in the credentials are percent-encoded in the user info, while the
        // path and query, already encoded, are left alone.
        val built = buildAuthenticatedUrl(url, "u@x", "p w:/")
        assertEquals("http://u%40x:p%20w%3A%2F@h:8080/a%20b/%E9%9F%B3.ape?x=1", built)
        // Redaction removes the user info and gives back the input URL exactly.
        assertEquals(url, redactUrl(built))
        // A blank username adds no credentials.
        assertEquals(url, buildAuthenticatedUrl(url, " ", "p"))
        // A URL holding a raw space is returned unchanged, without credentials.
        assertEquals("http://h/a b", buildAuthenticatedUrl("http://h/a b", "u", "p"))
    }

    @Test
    fun onlyAnExpiredSelfSignedTailIsTrimmed() {
        // leaf (issued by root), root (self-signed, valid to 2126), old (self-signed, expired in 2000)
        val (leaf, root, old) = listOf(
            "MIIBWDCB/qADAgECAghDHKrPUYjW5jAKBggqhkjOPQQDAjAPMQ0wCwYDVQQDEwRyb290MCAXDTI2MTIxNjIzMTg0MVoYDzIxMjYxMTIyMjMxODQxWjAPMQ0wCwYDVQQDEwRsZWFmMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEJkR0gVxrHD1ekEUMDKZOINwmYSNyAQM6Ihd+5hEJFQGyx/zeLMqFYCEVkiXzkr3SZUi9HtGDMnbfziseH1a796NCMEAwHQYDVR0OBBYEFAHWSr56VPdxCLjqT2f0YZmPBut3MB8GA1UdIwQYMBaAFCZ/+U2E4+frzNoy+ircij/F+vBzMAoGCCqGSM49BAMCA0kAMEYCIQCPUnprgWXePOXjkifBRrYOtF/jHJo+M1Du548CigXIegIhAMYXp5YEXxC679FzzMGdiHPAuDOShTtVr319V4mhIzjj",
            "MIIBRzCB7qADAgECAghoBrr5AcIYmTAKBggqhkjOPQQDAjAPMQ0wCwYDVQQDEwRyb290MCAXDTI2MTIxNjIzMTgzMVoYDzIxMjYxMTIyMjMxODMxWjAPMQ0wCwYDVQQDEwRyb290MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEktRqtL4m6s7lVxBrNrFoTi9iOpS2keD57MWXuoKeKSlPIMES/ltvhd5sSgOHybmucirvZoj6UZv1grd2e9utTqMyMDAwHQYDVR0OBBYEFCZ/+U2E4+frzNoy+ircij/F+vBzMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIgUBZXTQlRgeh0KoUVbco3RtZL/RWK/HXESH9qPu9Sg/YCIQCnLMkoyX+QB/UlBeJlpHSfd7Op+IX2YdXk+dAWZikzpA==",
            "MIIBTTCB9KADAgECAghGElDxiIR6azAKBggqhkjOPQQDAjATMREwDwYDVQQDEwhvbGQtcm9vdDAeFw0wMDAxMDEyMzE4MjZaFw0wMDAxMTEyMzE4MjZaMBMxETAPBgNVBAMTCG9sZC1yb290MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEfMkt6kWutfxLH9IzVvudhojvas0OoAYhykU6wjQHirM794YVymE35Od8t51VYag4egtVsYS1RpFEgcFOe+j6hqMyMDAwHQYDVR0OBBYEFEnKJj8at0MCVR0iyOpLNL0EmZwtMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIgAfmn1aalbHVTdxCIqVsRDMZBEsJ/22Kn7FszRbJNDK8CIQCS0JWG3uZ4R2q5LkOaSjSZ/IbP6HjbgJXFBDkiyrNecg==",
        ).map { CertificateFactory.getInstance("X.509").generateCertificate(Base64.getDecoder().decode(it).inputStream()) as X509Certificate }
        // The expired self-signed certificate at the tail is dropped.
        assertEquals(listOf(leaf), trimExpiredSelfSignedRoot(arrayOf(leaf, old)).toList())
        // A self-signed root that is still valid is kept.
        assertEquals(listOf(leaf, root), trimExpiredSelfSignedRoot(arrayOf(leaf, root)).toList())
        // A chain holding only the expired certificate keeps it, so a single certificate is not
        // trimmed away.
        assertEquals(listOf(old), trimExpiredSelfSignedRoot(arrayOf(old)).toList())
    }
}
