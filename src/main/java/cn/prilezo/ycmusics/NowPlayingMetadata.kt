/*
 * Builds Media3 metadata for a track. When the current lyric line is not blank, it takes the title
 * slot and the song title moves into the artist line. The plain song title and artist are always
 * stored in extras under the two keys, whether or not a lyric is shown.
 */
package cn.prilezo.ycmusics

import android.os.Bundle
import androidx.media3.common.MediaMetadata
import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.displaySongTitle

const val NOW_PLAYING_SONG_TITLE_KEY = "cn.prilezo.ycmusics.songTitle"

const val NOW_PLAYING_ARTIST_KEY = "cn.prilezo.ycmusics.artist"

private const val NOW_PLAYING_TITLE_MAX_LENGTH = 60

fun nowPlayingTitle(songTitle: String, lyricLine: String?): String {
    // A null or blank lyric falls back to the song title. The result is trimmed and cut to 60
    // characters, so a 75-character lyric keeps only its first 60.
    return (lyricLine?.trim()?.takeIf { it.isNotEmpty() } ?: songTitle).trim()
        .take(NOW_PLAYING_TITLE_MAX_LENGTH)
}

fun nowPlayingArtist(songTitle: String, artist: String, showSongTitle: Boolean): String {
    val safeSongTitle = songTitle.trim()
    val safeArtist = artist.trim()
    return when {
        // When a lyric holds the title, the artist line becomes "song - artist". If either part is
        // blank, the separator is dropped and only the other part is shown.
        !showSongTitle || safeSongTitle.isBlank() -> safeArtist
        safeArtist.isBlank() -> safeSongTitle
        else -> "$safeSongTitle - $safeArtist"
    }
}

fun buildNowPlayingMetadata(
    track: Track,
    lyricLine: String? = null,
    artworkBytes: ByteArray? = null,
): MediaMetadata {
    val songTitle = track.displaySongTitle()
    val artist = track.displayArtist.ifBlank { track.artist }
    // Trimmed once here so that the title and the showSongTitle flag agree on whether a lyric is
    // shown.
    val visibleLyricLine = lyricLine?.trim()?.takeIf { it.isNotEmpty() }
    val builder = MediaMetadata.Builder()
        .setTitle(nowPlayingTitle(songTitle, visibleLyricLine))
        .setArtist(nowPlayingArtist(songTitle, artist, visibleLyricLine != null))
        .setAlbumTitle(track.album)
        .setIsPlayable(true)
        .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)

    // Null or zero-length artwork leaves the artwork unset instead of storing empty data.
    if (artworkBytes?.isNotEmpty() == true) {
        builder.setArtworkData(artworkBytes, null)
    }

    return builder
        .setExtras(
            Bundle().apply {
                putString(NOW_PLAYING_SONG_TITLE_KEY, songTitle)
                putString(NOW_PLAYING_ARTIST_KEY, artist)
            }
        )
        .build()
}
