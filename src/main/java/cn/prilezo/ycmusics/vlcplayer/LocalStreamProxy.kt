package cn.prilezo.ycmusics.vlcplayer

import java.net.URI

// Rebuilds the URL without its user info; falls back to the input if it cannot be parsed.
internal fun redactUrl(url: String): String {
    // Any parse failure returns the input unchanged, user info included.
    return runCatching {
        val uri = URI(url)
        val port = if (uri.port >= 0) ":${uri.port}" else ""
        val query = uri.rawQuery?.let { "?$it" } ?: ""
        val fragment = uri.rawFragment?.let { "#$it" } ?: ""
        "${uri.scheme}://${uri.host}$port${uri.rawPath}$query$fragment"
    }.getOrDefault(url)
}
