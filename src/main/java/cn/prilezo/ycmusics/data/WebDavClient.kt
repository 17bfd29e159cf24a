/*
 * Talks to a WebDAV server through OkHttp: it reads and writes text and bytes, fetches byte
 * ranges, deletes and moves files, and walks the folder tree with PROPFIND to collect music
 * tracks. Every request URL goes through buildWebDavUrl, which decodes a path with
 * normalizeWebDavPath and then re-encodes it segment by segment. Every request also carries a
 * Basic authorization header built from the config. Failed HTTP statuses become WebDavException
 * with text from httpMessage. Downloaded text has its charset guessed from byte-order marks and
 * zero-byte patterns, and the two OkHttp clients in the companion are shared by every instance.
 */
package cn.prilezo.ycmusics.data

import cn.prilezo.ycmusics.vlcplayer.compatibilitySslContext
import java.io.ByteArrayInputStream
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.Credentials
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.w3c.dom.Element

/**
 * Keeps no mutable state of its own; each call builds OkHttp requests from config and runs them
 * with execute().
 */
class WebDavClient(
    private val config: WebDavConfig,
) {
    /**
     * Chosen once at construction, so a later change to verifySsl only takes effect in a new
     * WebDavClient.
     */
    private val client = if (config.verifySsl) verifiedClient else insecureClient

    /**
     * Sends a Depth 0 PROPFIND to the base URL, discards the parsed entries and returns an empty
     * string on success; any failure reaches the caller as a WebDavException shaped by mapError.
     */
    suspend fun testConnection(): String = mapError {
        propfind(config.baseUrl, depth = 0)
        ""
    }

    /**
     * Missing files give null instead of throwing; other error statuses still throw.
     */
    suspend fun readRemoteText(path: String): String? = executeText(buildUrl(path), allowNotFound = true)

    /**
     * The range is inclusive, so from = 0 and to = 1023 asks for 1024 bytes. Both 404 and 416
     * (range not satisfiable) give null, and whatever body the server sends on success is returned
     * as is.
     */
    fun readRange(path: String, from: Long, to: Long): ByteArray? {
        val request = Request.Builder()
            .url(buildUrl(path))
            .header("Authorization", authHeader())
            .header("Range", "bytes=$from-$to")
            .build()
        client.newCall(request).execute().use { response ->
            if (response.code == 404 || response.code == 416) return null
            if (!response.isSuccessful) throw WebDavException(httpMessage(response.code))
            return response.body?.bytes()
        }
    }

    /**
     * putText picks the content type from the path's extension.
     */
    suspend fun writeRemoteText(path: String, text: String) = putText(buildUrl(path), path, text)

    suspend fun writeBytes(path: String, bytes: ByteArray, contentType: String = "application/octet-stream") {
        val request = Request.Builder()
            .url(buildUrl(path))
            .put(bytes.toRequestBody(contentType.toMediaType()))
            .header("Authorization", authHeader())
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw WebDavException(httpMessage(response.code))
        }
    }

    /**
     * A 404 throws like any other failure.
     */
    suspend fun deleteRemoteFile(path: String) = delete(buildUrl(path), allowNotFound = false)

    /**
     * A 404 counts as already deleted, and the call returns quietly.
     */
    suspend fun deleteRemoteFileIfExists(path: String) = delete(buildUrl(path), allowNotFound = true)

    /**
     * A missing source throws; both paths go through buildUrl, so the Destination header carries a
     * full encoded URL.
     */
    suspend fun moveRemoteFile(fromPath: String, toPath: String) =
        move(buildUrl(fromPath), buildUrl(toPath), overwrite = false, allowNotFound = false)

    /**
     * Same as moveRemoteFile, except that a missing source (404 or 403, see move) returns quietly.
     */
    suspend fun moveRemoteFileIfExists(fromPath: String, toPath: String, overwrite: Boolean = true) =
        move(buildUrl(fromPath), buildUrl(toPath), overwrite = overwrite, allowNotFound = true)

    /**
     * rootPath is the decoded path of the base URL, or "/" when it has none; scanDirectory uses it
     * to skip the listing's own entry. Tracks come back depth first, in the order the server lists
     * them.
     */
    suspend fun scanMusic(onProgress: (count: Int, currentPath: String) -> Unit = { _, _ -> }): List<Track> {
        val rootPath = normalizeWebDavPath(URI(config.baseUrl).path.ifBlank { "/" })
        val tracks = mutableListOf<Track>()
        scanDirectory(config.baseUrl, rootPath, tracks, onProgress)
        return tracks
    }

    /**
     * See buildWebDavUrl for how a path that already contains the base path is handled.
     */
    fun buildUrl(path: String): String = buildWebDavUrl(config.baseUrl, path)

    /**
     * Built again on each call from the config credentials.
     */
    fun authHeader(): String = webDavAuthHeader(config.username, config.password)

    /**
     * Lists one folder with a Depth 1 PROPFIND, recurses into every subfolder except recycle
     * folders, and appends files whose lower-cased extension is in musicExtensions. The first
     * failing PROPFIND aborts the whole scan with its exception.
     */
    private fun scanDirectory(
        url: String,
        rootPath: String,
        tracks: MutableList<Track>,
        onProgress: (count: Int, currentPath: String) -> Unit,
    ) {
        val entries = propfind(url, depth = 1)
        for (entry in entries) {
            // A Depth 1 listing also returns the folder itself; this entry is skipped by matching
            // its path, because otherwise the scan would recurse into the same folder forever.
            if (entry.hrefPath.trimEnd(*charArrayOf()) == rootPath.trimEnd(*charArrayOf())) continue
            if (entry.isDirectory) {
                if (!entry.isRecycleDirectory()) {
                    // The child's own path becomes the next rootPath, so its self entry is skipped
                    // in turn.
                    scanDirectory(entry.absoluteUrl, entry.hrefPath, tracks, onProgress)
                }
                continue
            }
            // Text after the last '.', or empty when there is none; "Song.FLAC" gives "flac".
            val extension = entry.name.substringAfterLast('.', "").lowercase(Locale.ROOT)
            if (extension in musicExtensions) {
                tracks += Track(
                    name = entry.name,
                    path = entry.hrefPath,
                    qualityLabel = inferQualityLabel(entry.name),
                    qualityDetail = inferQualityDetail(entry.name),
                    metadataSource = "mobile_scan",
                    sizeBytes = entry.sizeBytes,
                )
                // Called once per added track with the running total, on the thread doing the
                // scan.
                onProgress(tracks.size, entry.hrefPath)
            }
        }
    }

    /**
     * Asks only for resourcetype and getcontentlength, which is enough to tell folders from files
     * and to read sizes. Depth 0 describes the URL itself, and Depth 1 adds its direct children.
     */
    private fun propfind(url: String, depth: Int): List<WebDavEntry> {
        val body = """
            <?xml version="1.0" encoding="utf-8" ?>
            <D:propfind xmlns:D="DAV:">
              <D:prop>
                <D:resourcetype/>
                <D:getcontentlength/>
              </D:prop>
            </D:propfind>
        """.trimIndent().toRequestBody("application/xml; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(url)
            .method("PROPFIND", body)
            .header("Depth", depth.toString())
            .header("Authorization", authHeader())
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw WebDavException(httpMessage(response.code))
            }
            response.body?.string().orEmpty().let { xml ->
                return parsePropfind(xml, url)
            }
        }
    }

    private fun executeText(url: String, allowNotFound: Boolean): String? {
        val request = Request.Builder()
            .url(url)
            .header("Authorization", authHeader())
            .build()
        client.newCall(request).execute().use { response ->
            if (allowNotFound && response.code == 404) return null
            if (!response.isSuccessful) throw WebDavException(httpMessage(response.code))
            // The charset is guessed by decodeText rather than read from the response headers; a
            // missing body decodes from an empty array.
            return decodeText(response.body?.bytes() ?: ByteArray(0))
        }
    }

    private fun putText(url: String, path: String, text: String) {
        // ".json" is matched case-insensitively, so "List.JSON" is sent as application/json; every
        // other path goes as text/plain, both in UTF-8.
        val mediaType = if (path.endsWith(".json", ignoreCase = true)) "application/json; charset=utf-8"
        else "text/plain; charset=utf-8"
        val request = Request.Builder()
            .url(url)
            .put(text.toRequestBody(mediaType.toMediaType()))
            .header("Authorization", authHeader())
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw WebDavException(httpMessage(response.code))
        }
    }

    private fun delete(url: String, allowNotFound: Boolean = false) {
        val request = Request.Builder()
            .url(url)
            .delete()
            .header("Authorization", authHeader())
            .build()
        client.newCall(request).execute().use { response ->
            if (allowNotFound && response.code == 404) return
            if (!response.isSuccessful) throw WebDavException(httpMessage(response.code))
        }
    }

    private fun move(fromUrl: String, toUrl: String, overwrite: Boolean, allowNotFound: Boolean) {
        val request = Request.Builder()
            .url(fromUrl)
            .method("MOVE", null)
            .header("Destination", toUrl)
            .header("Overwrite", if (overwrite) "" else "")
            .header("Authorization", authHeader())
            .build()
        client.newCall(request).execute().use { response ->
            // Some servers (rclone's among them) answer a MOVE of a missing file with 403.
            if (allowNotFound && (response.code == 404 || response.code == 403)) return
            if (!response.isSuccessful) throw WebDavException(httpMessage(response.code))
        }
    }

    private fun parsePropfind(xml: String, requestUrl: String): List<WebDavEntry> {
        val documentBuilderFactory = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
            // The response comes from the server, so external entities are never resolved
            runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
            runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
            isExpandEntityReferences = false
        }
        val document = documentBuilderFactory.newDocumentBuilder()
            .parse(ByteArrayInputStream(xml.toByteArray()))
        val items = document.getElementsByTagNameNS("", "response")
        val base = URI(requestUrl)
        val entries = mutableListOf<WebDavEntry>()
        for (index in 0 until items.length) {
            // Nodes that are not elements, and responses without an href, are skipped.
            val response = items.item(index) as? Element ?: continue
            val href = response.getElementsByTagNameNS("", "href").item(0)?.textContent ?: continue
            val path = normalizeWebDavPath(URI(href).path.ifBlank { href })
            // A folder is any response that has a collection element or whose decoded path ends
            // with '/'.
            val isDirectory = response.getElementsByTagNameNS("", "collection").length > 0 ||
                path.endsWith('/')
            // Text after the last '/', or "/" when that is blank.
            val name = path.trimEnd(*charArrayOf()).substringAfterLast('/').ifBlank { "/" }
            // sizeBytes is null when getcontentlength is absent or is not a whole number.
            entries += WebDavEntry(
                name = name,
                hrefPath = path,
                absoluteUrl = base.resolve(href).toString(),
                isDirectory = isDirectory,
                sizeBytes = response.getElementsByTagNameNS("", "getcontentlength").item(0)?.textContent
                    ?.trim()?.toLongOrNull(),
            )
        }
        return entries
    }

    /**
     * Unknown host, no-route and timeout errors get messages built from configuredHost. A
     * WebDavException passes through unchanged, so HTTP messages are not wrapped twice. Anything
     * else falls back to its localized message or its class name.
     */
    private fun <T> mapError(action: () -> T): T = runCatching(action).getOrElse { error ->
        throw when (error) {
            is UnknownHostException -> WebDavException("${configuredHost()}", error)
            is NoRouteToHostException -> WebDavException("${configuredHost()}", error)
            is SocketTimeoutException -> WebDavException("${configuredHost()}", error)
            is SSLHandshakeException -> WebDavException("", error)
            is WebDavException -> error
            else -> WebDavException(error.localizedMessage ?: error.javaClass.simpleName, error)
        }
    }

    private fun configuredHost(): String = runCatching { URI(config.baseUrl).host }.getOrNull().orEmpty()
        .ifBlank { config.baseUrl }

    /**
     * 412 has its own text, and any unlisted code is reported as its bare number.
     */
    private fun httpMessage(code: Int): String = when (code) {
        401, 403 -> ""
        404 -> ""
        409 -> ""
        412 -> "目标文件已存在，请换一个文件名"
        else -> "$code"
    }

    private data class WebDavEntry(
        val name: String,
        val hrefPath: String,
        val absoluteUrl: String,
        val isDirectory: Boolean,
        val sizeBytes: Long?,
    ) {
        /**
         * Matches the trimmed, lower-cased name exactly against recycleDirectoryNames, so
         * "#Recycle" counts; failing that, the lower-cased href path is checked against the same
         * set.
         */
        fun isRecycleDirectory(): Boolean {
            val normalizedName = name.trim().lowercase(Locale.ROOT)
            val normalizedPath = hrefPath.trimEnd(*charArrayOf()).lowercase(Locale.ROOT)
            if (normalizedName in recycleDirectoryNames) return true
            return normalizedPath.split(*charArrayOf()).any { it in recycleDirectoryNames }
        }
    }

    internal companion object {
        /**
         * Built lazily on first use and shared by all instances, so every WebDavClient with the
         * same verifySsl uses one client and its connection pool.
         */
        val verifiedClient: OkHttpClient by lazy { buildClient(verifySsl = true) }
        val insecureClient: OkHttpClient by lazy { buildClient(verifySsl = false) }
        val musicExtensions = setOf("", "", "", "", "", "", "", "")
        val recycleDirectoryNames = setOf(
            "@recycle",
            "#recycle",
            "#recyclebin",
            ".trash",
            ".recycle",
            "recycle",
        )

        /**
         * Allows 15 s to connect and 30 s between reads, and follows redirects. The verified
         * branch takes both the SSL context and the trust manager from compatibilitySslContext.
         */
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

    /**
     * The order matters. Byte-order marks are checked first and stripped, then the zero-byte tests
     * (little-endian before big-endian), then strict UTF-8 and one more strict attempt. Last comes
     * lenient UTF-8, which replaces bad bytes instead of failing.
     */
    private fun decodeText(bytes: ByteArray): String = when {
        startsWith(bytes, 0xEF, 0xBB, 0xBF) -> decodeRange(bytes, 3, Charsets.UTF_8)
        startsWith(bytes, 0xFF, 0xFE) -> decodeRange(bytes, 2, Charsets.UTF_16LE)
        startsWith(bytes, 0xFE, 0xFF) -> decodeRange(bytes, 2, Charsets.UTF_16BE)
        looksLikeUtf16Le(bytes) -> String(bytes, Charsets.UTF_16LE)
        looksLikeUtf16Be(bytes) -> String(bytes, Charsets.UTF_16BE)
        else -> strictDecode(bytes, Charsets.UTF_8)
            ?: strictDecode(bytes, Charset.forName(""))
            ?: String(bytes, Charsets.UTF_8)
    }

    private fun startsWith(bytes: ByteArray, vararg values: Int): Boolean {
        if (bytes.size < values.size) return false
        // Each byte is masked with 0xFF because Kotlin bytes are signed: 0xEF is stored as -17,
        // and -17 and 0xFF is 239.
        return values.indices.all { (bytes[it].toInt() and 0xFF) == values[it] }
    }

    private fun decodeRange(bytes: ByteArray, offset: Int, charset: Charset): String =
        String(bytes, offset, bytes.size - offset, charset)

    /**
     * REPORT makes the decoder throw on bad input; runCatching turns that into null so that the
     * next option is tried.
     */
    private fun strictDecode(bytes: ByteArray, charset: Charset): String? = runCatching {
        charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    }.getOrNull()

    private fun looksLikeUtf16Le(bytes: ByteArray): Boolean {
        if (bytes.size < 4) return false
        // Counts zero bytes at odd indices among the first 64 and needs at least a quarter of that
        // sample. "ab" in UTF-16LE is 61 00 62 00, which has two such zeros against 4 / 4 = 1, so
        // it qualifies.
        return bytes.take(64).withIndex().count { (index, value) -> index % 2 == 1 && value == 0.toByte() } >= bytes.take(64).size / 4
    }

    private fun looksLikeUtf16Be(bytes: ByteArray): Boolean {
        if (bytes.size < 4) return false
        // Mirrors looksLikeUtf16Le with zeros at even indices; it only runs when the little-endian
        // test has failed.
        return bytes.take(64).withIndex().count { (index, value) -> index % 2 == 0 && value == 0.toByte() } >= bytes.take(64).size / 4
    }
}

/**
 * 在用户填写的根地址后追加 WebDAV 路径。
 *
 * 若路径本身已带有根地址的路径前缀，则直接拼到 scheme://authority 之后；
 * 路径先解码再按分段重新编码，避免双重编码。
 */
internal fun buildWebDavUrl(baseUrl: String, path: String): String {
    val root = URI(baseUrl)
    val rootBase = baseUrl.trimEnd('/')
    val rawPath = normalizeWebDavPath(path.trim())
    val rootPath = normalizeWebDavPath(root.path).trimEnd('/')
    if (rootPath.isNotBlank() && (rawPath == rootPath || rawPath.startsWith("$rootPath/"))) {
        val originBase = "${root.scheme}://${root.rawAuthority}"
        return originBase + encodeWebDavPath(rawPath)
    }
    // Empty segments are dropped, so leading or doubled slashes collapse.
    val pathPart = rawPath
        .split('/')
        .filter { it.isNotBlank() }
        .joinToString("/") { segment -> encodeWebDavPathSegment(segment) }
    return "$rootBase/$pathPart"
}

/** Basic 认证头。 */
internal fun webDavAuthHeader(username: String, password: String): String =
    Credentials.basic(username, password)

private fun encodeWebDavPathSegment(segment: String): String {
    // URLEncoder uses form encoding and turns a space into '+', which this replaces with %20. A
    // literal '+' has already become %2B, so the replace leaves it alone.
    return URLEncoder.encode(segment, Charsets.UTF_8.name()).replace("+", "%20")
}

private fun encodeWebDavPath(path: String): String =
    "/" + path
        .split('/')
        .filter { it.isNotBlank() }
        .joinToString("/") { encodeWebDavPathSegment(it) }

/**
 * 规范化路径：反复 URL 解码直到结果不再变化。
 * 上限 3 轮；解码失败则返回当前值。
 */
internal fun normalizeWebDavPath(path: String): String {
    var current = path
    repeat(3) {
        // "a%2520b" becomes "a%20b" and then "a b", and the third round sees no change. URLDecoder
        // also turns '+' into a space, and a stray '%' makes it throw, which keeps the current
        // value.
        val next = runCatching { URLDecoder.decode(current, Charsets.UTF_8.name()) }
            .getOrDefault(current)
        if (next == current) return current
        current = next
    }
    return current
}

@JvmName("normalizeWebDavPathOf") internal fun String.normalizeWebDavPath(): String = normalizeWebDavPath(this)

/**
 * 规范化用户填写的根地址：去掉首尾空白和末尾的 '/'。
 */
fun normalizeBaseUrl(baseUrl: String): String = baseUrl.trim().trimEnd('/')

/**
 * The JvmName is needed for the same reason as normalizeWebDavPathOf.
 */
@JvmName("normalizeBaseUrlOf") fun String.normalizeBaseUrl(): String = normalizeBaseUrl(this)
