package cn.prilezo.ycmusics.testing

import java.io.File

/**
 * The test TLS certificate (made by the build with stubs/make-test-tls.sh), valid for 127.0.0.1, localhost and the
 * stubbed hosts.
 */
object TestCertificate {
    private val dir = File(System.getProperty("stub.tls.dir") ?: "target/stub-tls")

    fun pemFiles(): Pair<File, File> = File(dir, "cert.pem") to File(dir, "key.pem")
}
