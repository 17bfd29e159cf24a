package cn.prilezo.ycmusics.testing

import java.io.File
import java.net.InetAddress
import java.nio.file.Files

/**
 * The stub of lrclib.net, itunes.apple.com and updates.example (stubs/online_services.py), started once per test
 * JVM on port 443 (root) of the address the JVM's hosts file gives those names, over temp folders that the tests
 * fill; stopped at JVM exit. Needs the JVM options that stubs/make-test-tls.sh names.
 */
object ServiceStub {
    // Each Robolectric sandbox loads its own copy of this class: the first one starts the server and leaves
    // its folder in a system property for the others.
    private val root: File = System.getProperty("stub.services.root")?.let(::File) ?: launch()

    /** `Artist - Title.lrc` files, answered by lrclib.net. */
    val lyrics = File(root, "lyrics")

    /** `Artist - Title.jpg` images (a sub folder names the album), answered by itunes.apple.com. */
    val covers = File(root, "covers")

    /** Files that updates.example serves under their path, e.g. `app/latest.json`. */
    val updates = File(root, "updates")

    /** Starts the stub if this JVM has not yet; returns it. */
    fun start(): ServiceStub = this

    private fun launch(): File {
        val script = generateSequence(File("").absoluteFile) { it.parentFile }
            .map { File(it, "stubs/online_services.py") }
            .first { it.isFile }
        val root = Files.createTempDirectory("services").toFile()
        val (lyrics, covers, updates) = listOf("lyrics", "covers", "updates").map { File(root, it).apply { mkdirs() } }
        val (cert, key) = TestCertificate.pemFiles()
        val log = File(root.parentFile, "${root.name}.log")
        val process = ProcessBuilder(
            "python3", script.path, "--cert", cert.path, "--key", key.path, "--lyrics", lyrics.path,
            "--covers", covers.path, "--updates", updates.path,
            "--address", InetAddress.getByName("lrclib.net").hostAddress
        ).redirectError(log).start()
        Runtime.getRuntime().addShutdownHook(Thread {
            process.destroy()
            root.deleteRecursively()
            log.delete()
        })
        val ready = process.inputStream.bufferedReader().readLine()
        check(ready == "listening") { "service stub did not start: ${log.readText()}" }
        System.setProperty("stub.services.root", root.path)
        return root
    }
}
