/*
 * Immutable server connection settings; all defaults are empty or false, so a default instance is
 * incomplete.
 */
package cn.prilezo.ycmusics.data

/**
 * 服务器连接信息。
 */
data class WebDavConfig(
    val baseUrl: String = "",
    val username: String = "",
    val password: String = "",
    val verifySsl: Boolean = false
) {
    /**
     * Ignores verifySsl, and whitespace-only values count as missing.
     */
    val isComplete: Boolean
        get() = baseUrl.isNotBlank() && username.isNotBlank() && password.isNotBlank()
}
