/*
 * Turns a track's file-style name into ordered lyric lookup candidates. The name is cleaned and
 * split into artist and title at the first usable dash. The title is also stripped of featured
 * artists and of live or remix tags. These titles are paired with the artist, its normalized form
 * and no artist, from most to least specific.
 */
package cn.prilezo.ycmusics.data

fun lyricSearchContexts(track: Track, durationSeconds: Long? = null): List<LyricSearchContext> {
    // Example: "01. Artist - Song feat. X [FLAC].mp3" cleans to "Artist - Song feat. X" and splits
    // into artist "Artist" and title "Song feat. X"; featStripped is then "Song".
    val cleanName = cleanTrackName(track.name)
    val artistTitle = splitArtistTitle(cleanName)
    val fallbackArtist = artistTitle?.first.orEmpty()
    // Without a split, the artist is empty and the whole cleaned name is the title.
    val fallbackTitle = artistTitle?.second.orEmpty().ifBlank { cleanName }
    val featStripped = fallbackTitle
        .replace(Regex("(?i)\\s+(feat|ft)\\.?\\s+.+$"), "")
        .trim()
    // Cuts from the first keyword onward, so "Song - Live" becomes "Song"; a keyword inside a
    // word ("Alive") is none.
    val remixStripped = fallbackTitle
        .replace(Regex("(?i)\\s*-?\\s*(?<![a-z])(live|伴奏|纯音乐|remix|acoustic|伴唱|instrumental)(?![a-z]).*$"), "")
        .trim()

    return listOf(
        LyricSearchContext(fallbackArtist, fallbackTitle, "", durationSeconds),
        LyricSearchContext(normalizeArtist(fallbackArtist), fallbackTitle, "", durationSeconds),
        LyricSearchContext(fallbackArtist, featStripped, "", durationSeconds),
        LyricSearchContext(fallbackArtist, remixStripped, "", durationSeconds),
        LyricSearchContext("", fallbackTitle, "", durationSeconds),
        LyricSearchContext("", featStripped, "", durationSeconds),
        LyricSearchContext("", remixStripped, "", durationSeconds),
        LyricSearchContext("", cleanName, "", durationSeconds)
    )
        .filter { it.trackName.isNotBlank() }
        .distinctBy { listOf(it.artistName, it.trackName, it.albumName, it.durationSeconds).joinToString("|") }
}

fun defaultLyricSearchContext(track: Track): LyricSearchContext {
    // The list is empty only when every title is blank, and the fallback then carries a blank
    // title too.
    return lyricSearchContexts(track).firstOrNull()
        ?: LyricSearchContext("", cleanTrackName(track.name), "", null)
}

private fun cleanTrackName(name: String): String {
    return name
        .substringBeforeLast('.')
        .replace('_', ' ')
        .replace(Regex("^[0-9]{1,3}[.、_ -]+"), "")
        .replace(Regex("\\[[^]]*(无损|高品质|Hi-?Res|FLAC|MP3|AAC|320|24bit|96kHz)[^]]*]", RegexOption.IGNORE_CASE), "")
        .replace(Regex("\\([^)]*(无损|高品质|Hi-?Res|FLAC|MP3|AAC|320|24bit|96kHz)[^)]*\\)", RegexOption.IGNORE_CASE), "")
        .replace(Regex("\\s+"), " ")
        .trim()
}

private fun splitArtistTitle(value: String): Pair<String, String>? {
    // Spaced separators come first, so "A-ha - Song" splits at " - " into "A-ha" and "Song".
    val separators = listOf(" - ", " – ", " — ", "-", "–", "—", "－")
    for (separator in separators) {
        val parts = value.split(separator, limit = 2)
        if (parts.size == 2 && parts[0].isNotBlank() && parts[1].isNotBlank()) {
            return parts[0].trim() to parts[1].trim()
        }
    }
    return null
}

internal fun normalizeArtist(artist: String): String {
    // "A/B & C x D" becomes "A B C D"; the x of "Alex" stays.
    return artist
        .replace(Regex("\\s*(/|、|,|，|&|和|\\s[xX]\\s)\\s*"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
}
