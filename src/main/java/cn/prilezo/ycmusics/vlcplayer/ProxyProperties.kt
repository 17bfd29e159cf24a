/*
 * Holds HTTP and HTTPS proxy hosts, ports and non-proxy host lists, all as nullable strings.
 */
package cn.prilezo.ycmusics.vlcplayer

internal data class ProxyProperties(
    val httpProxyHost: String?,
    val httpProxyPort: String?,
    val httpsProxyHost: String?,
    val httpsProxyPort: String?,
    val httpNonProxyHosts: String?,
    val httpsNonProxyHosts: String?,
)
