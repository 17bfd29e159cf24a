package cn.prilezo.ycmusics.data

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import okhttp3.Credentials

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
        val next = runCatching { URLDecoder.decode(current, Charsets.UTF_8.name()) }
            .getOrDefault(current)
        if (next == current) return current
        current = next
    }
    return current
}
