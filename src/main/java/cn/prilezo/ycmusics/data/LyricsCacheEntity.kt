/*
 * One cached lyrics record per track path, in raw and plain forms.
 */
package cn.prilezo.ycmusics.data

data class LyricsCacheEntity(
    val trackPath: String,
    val trackName: String,
    val rawLyrics: String,
    val plainText: String,
    val source: String,
    val updatedAt: Long,
)
