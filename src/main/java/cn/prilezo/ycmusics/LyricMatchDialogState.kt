package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.LyricLine

/**
 * A lyric service match waiting for the user's answer: the names it was matched under (editable),
 * the lyrics it brought (empty when nothing matched), and the lyrics shown before it, so that
 * dismissing the dialog can restore them.
 */
data class LyricMatchDialogState(
    val trackPath: String = "",
    val originalArtistName: String = "",
    val originalTrackName: String = "",
    val artistName: String = "",
    val trackName: String = "",
    val album: String = "",
    val durationSeconds: Long? = null,
    val source: String = "",
    val confidence: Double = 0.0,
    val lyricsType: String = "",
    val rawLyrics: String = "",
    val lineCount: Int = 0,
    val isEmpty: Boolean = false,
    val isEditing: Boolean = false,
    val previousLyrics: List<LyricLine> = emptyList(),
    val previousRawLyrics: String = "",
    val previousLyricOffsetMs: Long = 0L,
)
