/*
 * A lyrics cache search hit: track path plus raw and plain lyrics.
 */
package cn.prilezo.ycmusics.data

data class LyricsCacheSearchResult(
    val trackPath: String,
    val rawLyrics: String,
    val plainText: String,
)
