/*
 * Runs rclone as a child process that serves a temp folder over WebDAV with fixed basic
 * credentials, optionally over TLS with the test certificate. Tests write files straight into root
 * with put and reach them over HTTP through baseUrl. The constructor returns only once the port
 * accepts connections, and close stops rclone and deletes the folder.
 */
package cn.prilezo.ycmusics.testing

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/** A real WebDAV server for tests: `rclone serve webdav` over a temp folder, on a free loopback port. */
class WebDavServer(https: Boolean = false) : AutoCloseable {
    val root: File = Files.createTempDirectory("webdav").toFile()
    /**
     * The port comes from binding port 0 and releasing it, and rclone is then told to listen on
     * that port.
     */
    val port: Int = ServerSocket(0).use { it.localPort }
    val user = "tester"
    val password = "secret"
    val baseUrl = "${if (https) "https" else "http"}://127.0.0.1:$port"
    private val process: Process

    init {
        // --config /dev/null keeps any user rclone configuration out of the run.
        val command = mutableListOf(
            "rclone", "serve", "webdav", root.path, "--addr", "127.0.0.1:$port",
            "--user", user, "--pass", password, "--config", "/dev/null"
        )
        if (https) {
            val pem = TestCertificate.pemFiles()
            command += listOf("--cert", pem.first.path, "--key", pem.second.path)
        }
        // Both output streams go to rclone-<port>.log beside the served folder, so close leaves
        // the log in place.
        process = ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(File(root.parentFile, "rclone-$port.log")).start()
        // Polls a TCP connect for up to 15 s and fails early if rclone exits.
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            val up = runCatching { Socket("127.0.0.1", port).close() }.isSuccess
            if (up) break
            check(System.currentTimeMillis() < deadline && process.isAlive) { "rclone did not start" }
            Thread.sleep(50)
        }
    }

    /** Writes [text] (or bytes) under the served folder, creating parent folders. */
    fun put(path: String, text: String): File = put(path, text.toByteArray())

    /**
     * Leading slashes are trimmed so the path resolves under root instead of as an absolute path.
     */
    fun put(path: String, bytes: ByteArray): File =
        File(root, path.trimStart('/')).apply { parentFile.mkdirs(); writeBytes(bytes) }

    fun file(path: String): File = File(root, path.trimStart('/'))

    override fun close() {
        process.destroy()
        root.deleteRecursively()
    }
}
