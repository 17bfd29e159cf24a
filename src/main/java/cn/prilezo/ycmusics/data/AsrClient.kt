package cn.prilezo.ycmusics.data

/**
 * Finds lyrics for a track through the app's lyric service (LyricSearchClient). No audio is
 * fetched: musicUrl, the WebDAV config and forceRefresh are taken for the callers' sake, and
 * nothing is cached here. Lookup failures (network, bad JSON) reach the caller.
 */
class AsrClient(private val config: WebDavConfig) {
    private val lyricSearchClient = LyricSearchClient()

    /**
     * Searches by the given artist and title, else by the contexts the track's file name gives.
     * Null when there is no title to search for; a result with matched = false when the service
     * has no lyrics. Timed lyrics count as a perfect match, plain text as half confidence.
     */
    fun resolve(
        musicUrl: String,
        track: Track,
        durationSeconds: Long?,
        forceRefresh: Boolean,
        artist: String = "",
        title: String = "",
        album: String = "",
        source: String = "lrclib",
    ): LyricServiceResolveResult? {
        val context = defaultLyricSearchContext(track)
        val queryTitle = title.trim().ifBlank { context.trackName }
        if (queryTitle.isBlank()) return null
        val queryArtist = if (title.isNotBlank()) artist.trim() else context.artistName
        val rawLyrics = if (title.isNotBlank()) {
            lyricSearchClient.search(queryArtist, queryTitle, durationSeconds)
        } else {
            lyricSearchClient.search(track, durationSeconds)
        }.orEmpty()
        val timed = hasLrcTimestamps(rawLyrics)
        val matched = rawLyrics.isValidLyricsText()
        return LyricServiceResolveResult(
            matched = matched,
            artist = queryArtist,
            title = queryTitle,
            album = album.ifBlank { track.album },
            durationSeconds = durationSeconds,
            source = source,
            confidence = if (!matched) 0.0 else if (timed) 1.0 else 0.5,
            perfectMatch = matched && timed,
            lyricsType = if (!matched) "" else if (timed) "timed" else "plain",
            rawLyrics = rawLyrics,
        )
    }
}
