/*
 * Converts between the app's JSON formats and its track and playlist models, and adds helpers that
 * guess audio quality from file names and turn LRC text into timed lyric lines. Both parsers first
 * trim the text and strip a leading byte-order mark. Writing tracks back overlays each track's
 * typed fields on its stored raw JSON, so keys this code does not know about survive. Playlist
 * JSON is read through several English and Chinese alias keys. Any other top-level array is
 * treated as a system playlist.
 */
package cn.prilezo.ycmusics.data

import org.json.JSONArray
import org.json.JSONObject

private val systemPlaylistKeys = listOf("system", "系统推荐", "推荐歌单", "推荐", "recommendations", "recommended")
private val customPlaylistKeys = listOf("custom", "我的歌单", "自定义歌单", "mine")
/**
 * These keys never become top-level system playlists, because they name the all-tracks list or a
 * group of nested playlists.
 */
private val reservedPlaylistKeys = (listOf("所有歌曲", "all") + systemPlaylistKeys + customPlaylistKeys).toSet()

fun parseTrackList(json: String): List<Track> {
    val array = JSONArray(normalizeJsonText(json))
    return buildList {
        for (index in 0 until array.length()) {
            // Elements that are not objects are skipped rather than failing the whole parse.
            val item = array.optJSONObject(index) ?: continue
            val name = item.optString("name").trim()
            val path = normalizeWebDavPath(item.optString("path").trim())
            // The check runs after trimming and normalizing, so whitespace-only names or paths
            // drop the entry. Missing string keys read as "" through optString.
            if (name.isBlank() || path.isBlank()) continue
            add(
                Track(
                    name = name,
                    path = path,
                    qualityLabel = item.optString("quality_label"),
                    qualityDetail = item.optString("quality_detail"),
                    title = item.optString("title"),
                    artist = item.optString("artist"),
                    album = item.optString("album"),
                    displayTitle = item.optString("display_title"),
                    displayArtist = item.optString("display_artist"),
                    pinyinInitial = item.optString("pinyin_initial"),
                    sortKey = item.optString("sort_key"),
                    metadataSource = item.optString("metadata_source"),
                    metadataUpdatedAt = item.optString("metadata_updated_at"),
                    durationMs = item.optNullableLong("duration_ms"),
                    sizeBytes = item.optNullableLong("size_bytes") ?: item.optNullableLong("size")
                )
            )
        }
    }
}

/**
 * Each item starts from the track's rawJson when it is non-blank and parses, otherwise from an
 * empty object.
 */
fun tracksToCompatibleJson(tracks: List<Track>): String {
    val array = JSONArray()
    tracks.forEach { track ->
        val item = track.rawJson
            .takeIf { it.isNotBlank() }
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: JSONObject()
        item.put("name", track.name)
        item.put("path", track.path)
        // Blank fields are not written, so a blank value leaves any value already in rawJson in
        // place instead of clearing it.
        if (track.qualityLabel.isNotBlank()) {
            item.put("quality_label", track.qualityLabel)
        }
        if (track.qualityDetail.isNotBlank()) {
            item.put("quality_detail", track.qualityDetail)
        }
        if (track.title.isNotBlank()) {
            item.put("title", track.title)
        }
        if (track.artist.isNotBlank()) {
            item.put("artist", track.artist)
        }
        if (track.album.isNotBlank()) {
            item.put("album", track.album)
        }
        if (track.displayTitle.isNotBlank()) {
            item.put("display_title", track.displayTitle)
        }
        if (track.displayArtist.isNotBlank()) {
            item.put("display_artist", track.displayArtist)
        }
        if (track.pinyinInitial.isNotBlank()) {
            item.put("pinyin_initial", track.pinyinInitial)
        }
        if (track.sortKey.isNotBlank()) {
            item.put("sort_key", track.sortKey)
        }
        if (track.metadataSource.isNotBlank()) {
            item.put("metadata_source", track.metadataSource)
        }
        if (track.metadataUpdatedAt.isNotBlank()) {
            item.put("metadata_updated_at", track.metadataUpdatedAt)
        }
        // Null numbers also keep any raw value. Size is always written as "size_bytes", never as
        // "size".
        track.durationMs?.let { item.put("duration_ms", it) }
        track.sizeBytes?.let { item.put("size_bytes", it) }
        array.put(item)
    }
    return array.toString()
}

fun parsePlaylists(json: String): Playlists {
    val root = JSONObject(normalizeJsonText(json))
    // "所有歌曲" wins over "all" when both keys are present.
    val all = root.optJSONArray("所有歌曲")?.toStringList()
        ?: root.optJSONArray("all")?.toStringList()
        ?: emptyList()
    val systemFromRoot = root.topLevelPlaylistMap()
    // Map plus lets later entries win, so a nested system playlist replaces a top-level array with
    // the same name.
    return Playlists(
        all = all,
        system = systemFromRoot + root.mergedPlaylistMap(systemPlaylistKeys),
        custom = root.mergedPlaylistMap(customPlaylistKeys),
        rawJson = root.toString()
    )
}

fun defaultPlaylists(tracks: List<Track>): Playlists =
    Playlists(all = tracks.map { normalizeWebDavPath(it.path) })

/**
 * This gives an empty list when there are no custom playlists, otherwise exactly one section.
 * systemSections below works the same way.
 */
fun Playlists.mineSections(): List<PlaylistSection> =
    listOf(
        PlaylistSection("我的歌单", custom.map { PlaylistSummary(it.key, it.value) })
    ).filter { it.playlists.isNotEmpty() }

fun Playlists.systemSections(): List<PlaylistSection> =
    listOf(
        PlaylistSection("系统推荐", system.map { PlaylistSummary(it.key, it.value) })
    ).filter { it.playlists.isNotEmpty() }

/**
 * Only the English "system" and "custom" keys are written. The all-tracks list is not included.
 */
fun Playlists.toCompatibleJson(): String =
    JSONObject().apply {
        put("system", JSONObject().apply {
            system.forEach { (name, songs) -> put(name, JSONArray(songs)) }
        })
        put("custom", JSONObject().apply {
            custom.forEach { (name, songs) -> put(name, JSONArray(songs)) }
        })
    }.toString()

fun Playlists.toCustomJson(): String =
    JSONObject().apply {
        put("custom", JSONObject().apply {
            custom.forEach { (name, songs) -> put(name, JSONArray(songs)) }
        })
    }.toString()

/**
 * Elements are converted with optString and trimmed, and blank results are dropped.
 */
private fun JSONArray.toStringList(): List<String> =
    buildList {
        for (index in 0 until length()) {
            val value = optString(index).trim()
            if (value.isNotBlank()) add(value)
        }
    }

private fun JSONObject.toStringListMap(): Map<String, List<String>> =
    buildMap {
        // A key whose value is not an array still appears, with an empty list.
        keys().forEach { key ->
            put(key, optJSONArray(key)?.toStringList().orEmpty())
        }
    }

private fun JSONObject.topLevelPlaylistMap(): Map<String, List<String>> =
    buildMap {
        keys().forEach { key ->
            if (key !in reservedPlaylistKeys) {
                // Unlike toStringListMap, non-array values are skipped here rather than kept as
                // empty lists.
                optJSONArray(key)?.let { put(key, it.toStringList()) }
            }
        }
    }

/**
 * Alias groups are merged in list order, so a playlist name in a later alias group overrides the
 * same name from an earlier one.
 */
private fun JSONObject.mergedPlaylistMap(keys: List<String>): Map<String, List<String>> =
    keys.fold(emptyMap()) { acc, key ->
        acc + optJSONObject(key)?.toStringListMap().orEmpty()
    }

private fun JSONObject.optNullableLong(name: String): Long? {
    if (!has(name) || isNull(name)) return null
    // Values that getLong cannot convert give null instead of throwing.
    return runCatching { getLong(name) }.getOrNull()
}

private fun normalizeJsonText(json: String): String =
    json.trim().removePrefix("\uFEFF")

fun inferQualityLabel(name: String): String {
    val lower = name.lowercase()
    // Order matters: "Song Hi-Res.flac" gives "Hi-Res", while "a_320.flac" gives "无损" because the
    // extension test comes before "320".
    return when {
        "hi-res" in lower || "hires" in lower -> "Hi-Res"
        lower.endsWith(".flac") || lower.endsWith(".ape") || lower.endsWith(".wav") -> "无损"
        "320" in lower -> "高品质"
        else -> "标准"
    }
}

fun inferQualityDetail(name: String): String {
    // With no dot the extension is "", and the result is "". For "x 24-96.flac" the extension is
    // "FLAC", giving "FLAC 24bit 96kHz". The digit tests look at the whole name.
    val ext = name.substringAfterLast('.', "").uppercase()
    return when {
        ext.isBlank() -> ""
        "24" in name && "96" in name -> "$ext 24bit 96kHz"
        "320" in name -> "$ext 320k"
        else -> ext
    }
}

fun parseLrc(text: String): List<LyricLine> {
    // Only numeric stamps match, so tags such as [ar:…] and lines with no stamp produce nothing.
    val stampRegex = Regex("\\[(\\d{1,2}):(\\d{2})(?:\\.(\\d{1,3}))?]")
    return text.lineSequence()
        .flatMap { line ->
            val stamps = stampRegex.findAll(line).toList()
            // All stamps are removed from the text, so a line with several stamps yields one entry
            // per stamp, each with the same text.
            val lyric = stampRegex.replace(line, "").trim()
            stamps.asSequence().mapNotNull { match ->
                val minute = match.groupValues[1].toLongOrNull() ?: return@mapNotNull null
                val second = match.groupValues[2].toLongOrNull() ?: return@mapNotNull null
                val fractionText = match.groupValues.getOrNull(3).orEmpty()
                // The fraction is scaled by its digit count: ".5" gives 500, ".50" gives 500 and
                // ".500" gives 500, so "[01:02.5]" gives 62500 ms.
                val fractionMs = (fractionText.toLongOrNull() ?: 0L) * when (fractionText.length) {
                    1 -> 100L
                    2 -> 10L
                    3 -> 1L
                    else -> 0L
                }
                LyricLine((minute * 60 + second) * 1000 + fractionMs, lyric)
            }
        }
        .sortedBy { it.timeMs }
        .toList()
}

/**
 * The JvmName is needed because this extension and the top-level function would otherwise compile
 * to the same static JVM signature.
 */
@JvmName("inferQualityLabelOf") fun String.inferQualityLabel(): String = inferQualityLabel(this)

@JvmName("inferQualityDetailOf") fun String.inferQualityDetail(): String = inferQualityDetail(this)
