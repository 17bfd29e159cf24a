/*
 * Maps playlist entries to track paths, first by normalized path and then by exact file name.
 */
package cn.prilezo.ycmusics.data

class TrackKeyResolver(tracks: List<Track>) {
    private val tracksByPath = tracks.associateBy { it.path.normalizeWebDavPath() }
    /**
     * Keyed by the raw name, and each group keeps list order for duplicate names.
     */
    private val tracksByName = tracks.groupBy { it.name }

    /**
     * 将歌单条目（文件名或完整路径）统一映射到当前 WebDAV 文件路径。
     * 若同名文件存在多个，按列表顺序优先选择尚未出现过的路径。
     */
    fun resolveSongKeys(songs: List<String>): List<String> {
        if (songs.isEmpty()) return emptyList()
        val resolved = mutableSetOf<String>()
        return buildList {
            songs.forEach { song ->
                val normalized = song.normalizeWebDavPath()
                val matchedPath = tracksByPath[normalized]?.path
                    ?: tracksByName[song]
                        ?.firstOrNull { it.path.normalizeWebDavPath() !in resolved }
                        ?.path
                val key = matchedPath?.normalizeWebDavPath()
                    ?: normalized.ifBlank { null }
                if (key != null) {
                    resolved += key
                    add(key)
                }
            }
        }.distinct()
    }
}
