package cn.prilezo.ycmusics.media

import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Looks up album art through the iTunes Search API. */
class OnlineCoverClient {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Songs matching "artist title", in the server's order. A blank term returns an empty list
     * without any request; a non-2xx answer gives an empty list too.
     */
    fun search(artist: String, title: String): List<OnlineCoverCandidate> {
        val term = coverSearchTerm(title, artist)
        if (term.isBlank()) return emptyList()
        val url = "https://itunes.apple.com/search".toHttpUrl().newBuilder()
            .addQueryParameter("term", term)
            .addQueryParameter("media", "music")
            .addQueryParameter("entity", "song")
            .addQueryParameter("limit", "10")
            .build()
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return emptyList()
            val results = JSONObject(response.body?.string().orEmpty()).optJSONArray("results") ?: return emptyList()
            return (0 until results.length()).mapNotNull { index ->
                val item = results.optJSONObject(index) ?: return@mapNotNull null
                val artwork = item.optString("artworkUrl100").ifBlank { return@mapNotNull null }
                OnlineCoverCandidate(
                    trackName = item.optString("trackName"),
                    artistName = item.optString("artistName"),
                    // The 100 px thumbnail URL also serves larger sizes.
                    artworkUrl = artwork.replace("100x100bb", "600x600bb"),
                )
            }
        }
    }

    /** The image bytes, or null for a non-2xx answer. */
    fun fetchArtwork(url: String): ByteArray? {
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return null
            return response.body?.bytes()
        }
    }
}

/** The search text: artist then title, blanks left out. */
fun coverSearchTerm(title: String, artist: String): String =
    listOf(artist.trim(), title.trim()).filter { it.isNotBlank() }.joinToString(" ")

/**
 * The best-scoring candidate, or null when none is close enough. The score is the mean of title and
 * artist likeness (title alone when no artist is known); a candidate needs a title likeness of 0.5
 * and a score of 0.65, so the same title by another artist is refused.
 */
fun bestOnlineCover(candidates: List<OnlineCoverCandidate>, title: String, artist: String): ScoredOnlineCover? =
    candidates.map { candidate ->
        val titleScore = maxOf(nameLikeness(title, candidate.trackName), nameLikeness(title, candidate.trackNameS))
        val artistScore = maxOf(nameLikeness(artist, candidate.artistName), nameLikeness(artist, candidate.artistNameS))
        val score = if (artist.isBlank()) titleScore else (titleScore + artistScore) / 2
        ScoredOnlineCover(candidate, if (titleScore < 0.5) 0.0 else score)
    }
        .filter { it.score >= 0.65 }
        .maxByOrNull { it.score }

// 1 for names equal once case, spaces and punctuation are dropped, 0.85 when one holds the other
// (e.g. "晴天 (Live)"), else the share of characters an edit distance leaves in place.
private fun nameLikeness(expected: String, actual: String): Double {
    val a = normalizeCoverName(expected)
    val b = normalizeCoverName(actual)
    if (a.isEmpty() || b.isEmpty()) return 0.0
    if (a == b) return 1.0
    if (a.contains(b) || b.contains(a)) return 0.85
    val row = IntArray(b.length + 1) { it }
    for (i in 1..a.length) {
        var diagonal = row[0]
        row[0] = i
        for (j in 1..b.length) {
            val above = row[j]
            row[j] = minOf(row[j] + 1, row[j - 1] + 1, diagonal + if (a[i - 1] == b[j - 1]) 0 else 1)
            diagonal = above
        }
    }
    return 1.0 - row[b.length].toDouble() / maxOf(a.length, b.length)
}

private fun normalizeCoverName(name: String): String =
    name.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }
