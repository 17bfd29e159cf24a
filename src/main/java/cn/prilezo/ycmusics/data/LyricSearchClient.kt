/*
 * Fetches lyrics from the lrclib.net HTTP API and prefers synced lyrics over plain text. Both
 * search overloads turn their input into an ordered list of LyricSearchContext candidates and pass
 * it to searchContexts. That method tries the exact get endpoint for every candidate before any
 * free-text search, and returns the first non-blank lyrics. Requests run synchronously through
 * execute() and block the caller. Network and JSON parse errors are not caught here, so they reach
 * the caller.
 */
package cn.prilezo.ycmusics.data

import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class LyricSearchClient {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Only the first five candidates are used, so each call makes at most five exact requests and
     * five searches.
     */
    fun search(track: Track, durationSeconds: Long? = null): String? {
        return searchContexts(
            lyricSearchContexts(track, durationSeconds).take(5)
        )
    }

    fun search(artistName: String, trackName: String, durationSeconds: Long? = null): String? {
        val cleanTrack = trackName.trim()
        if (cleanTrack.isBlank()) return null

        val cleanArtist = artistName.trim()
        // These are the raw, normalized and artist-less variants; duplicates collapse, so a blank
        // artist leaves a single artist-less context.
        val contexts = listOf(
            LyricSearchContext(cleanArtist, cleanTrack, "", durationSeconds),
            LyricSearchContext(normalizeArtist(cleanArtist), cleanTrack, "", durationSeconds),
            LyricSearchContext("", cleanTrack, "", durationSeconds)
        )
            .distinctBy { listOf(it.artistName, it.trackName, it.albumName, it.durationSeconds).joinToString("|") }

        return searchContexts(contexts)
    }

    // Exact lookups first, then free-text search per distinct artist/title pair.
    private fun searchContexts(contexts: List<LyricSearchContext>): String? {
        contexts.forEach { context ->
            val exact = requestExact(context)
            if (!exact.isNullOrBlank()) return exact
        }

        // Search queries ignore album and duration, so candidates that differ only there would
        // repeat the same request.
        contexts
            .distinctBy { listOf(it.artistName, it.trackName).joinToString("|") }
            .forEach { context ->
            val result = requestSearch(context)
            if (!result.isNullOrBlank()) return result
        }
        return null
    }

    private fun requestExact(context: LyricSearchContext): String? {
        // The get endpoint is skipped for candidates without an artist; those are left to
        // free-text search.
        if (context.artistName.isBlank()) return null
        val url = "https://lrclib.net/api/get".toHttpUrl().newBuilder()
            .addQueryParameter("artist_name", context.artistName)
            .addQueryParameter("track_name", context.trackName)
            .apply {
                if (context.albumName.isNotBlank()) addQueryParameter("album_name", context.albumName)
                if (context.durationSeconds != null) addQueryParameter("duration", context.durationSeconds.toString())
            }
            .build()
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            // An absent body reads as an empty string, which JSONObject rejects with a
            // JSONException.
            return extractLyrics(JSONObject(response.body?.string().orEmpty()))
        }
    }

    private fun requestSearch(context: LyricSearchContext): String? {
        // Blank parts are dropped, so artist "" and title "Song" query just "Song".
        val query = listOf(context.artistName, context.trackName)
            .filter { it.isNotBlank() }
            .joinToString(" ")
        val url = "https://lrclib.net/api/search".toHttpUrl().newBuilder()
            .addQueryParameter("q", query)
            .build()
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val array = JSONArray(response.body?.string().orEmpty())
            for (index in 0 until array.length()) {
                // Non-object array entries are skipped, and the first entry with usable lyrics
                // wins.
                val item = array.optJSONObject(index) ?: continue
                val lyrics = extractLyrics(item)
                if (!lyrics.isNullOrBlank()) return lyrics
            }
        }
        return null
    }

    private fun extractLyrics(json: JSONObject): String? {
        val synced = if (json.isNull("syncedLyrics")) "" else json.optString("syncedLyrics")
        val plain = if (json.isNull("plainLyrics")) "" else json.optString("plainLyrics")
        // Synced lyrics are preferred. Missing keys and JSON nulls read as "", so both blank gives null.
        return synced.ifBlank { plain }.ifBlank { null }
    }
}
