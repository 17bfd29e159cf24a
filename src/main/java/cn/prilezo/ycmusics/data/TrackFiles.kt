package cn.prilezo.ycmusics.data

/**
 * The same-folder lyric files of a track, lower-case extension first: "/a/Song.flac" gives
 * "/a/Song.lrc" and "/a/Song.LRC".
 */
fun lrcSiblingPaths(trackPath: String): List<String> {
    val path = normalizeWebDavPath(trackPath)
    val base = path.substringBeforeLast('.', path)
    return listOf("$base.lrc", "$base.LRC")
}

/**
 * "/a/b/Song.flac" gives "/a/b"; a file in the root gives "/".
 */
fun String.parentFolderPath(): String = substringBeforeLast('/', "").ifBlank { "/" }

/**
 * The typed name trimmed, with characters no file name may hold replaced by '_'. A name without
 * the original's extension gets it appended; a blank name is refused.
 */
fun String.sanitizeFileName(originalName: String): String {
    val cleaned = trim().replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
    if (cleaned.isBlank()) throw WebDavException("文件名不能为空")
    val extension = originalName.substringAfterLast('.', "")
    return if (extension.isBlank() || cleaned.endsWith(".$extension", ignoreCase = true)) cleaned else "$cleaned.$extension"
}
