/*
 * Full song list, system and custom playlists keyed by name, plus raw JSON.
 */
package cn.prilezo.ycmusics.data

data class Playlists(
    val all: List<String> = emptyList(),
    val system: Map<String, List<String>> = emptyMap(),
    val custom: Map<String, List<String>> = emptyMap(),
    val rawJson: String = "",
)
