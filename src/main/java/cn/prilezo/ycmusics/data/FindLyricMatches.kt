/*
 * Searches the Room lyrics cache on the IO dispatcher and maps each normalized track path to its
 * lyric match for the query.
 */
package cn.prilezo.ycmusics.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MusicRepository.searchLyricsCache(query: String): Map<String, LyricSearchMatch> = withContext(Dispatchers.IO) {
    val keyword = query.trim()
    // Trimmed queries shorter than two characters return an empty map without querying the
    // database.
    if (keyword.length < 2) return@withContext emptyMap()
    dao.searchLyricsCache(keyword)
        .mapNotNull { entity ->
            lyricSearchMatch(entity.rawLyrics, keyword)?.let { match ->
                entity.trackPath.normalizeWebDavPath() to match
            }
        }
        .toMap()
}
