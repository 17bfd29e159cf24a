package cn.prilezo.ycmusics.data

private const val MAX_RECENT_TRACKS = 100

private const val PLAYLIST_CACHE_FILE_NAME = "playlists_cache.json"

/**
 * Same character limit as the literal savePlaylistsLocal uses for the Room row.
 */
private const val ROOM_PLAYLIST_CACHE_MAX_CHARS = 256000
