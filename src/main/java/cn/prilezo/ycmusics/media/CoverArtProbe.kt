/*
 * Probes a track for embedded cover art and derives sidecar image paths beside it. probe reads the
 * file head through the reader and hands it to EmbeddedArtScanner. If the scanner asks for more
 * bytes, followUp rereads from offset zero up to the requested size and scans once more. Both
 * reads share one semaphore, so each instance runs at most two reads at once.
 */
package cn.prilezo.ycmusics.media

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * 经低带宽入口读取文件头并探测内嵌封面。读取并发由内部信号量限制为 2。
 */
class CoverArtProbe(
    private val reader: ByteRangeReader,
    private val totalLength: Long? = null,
) {
    private val gate = Semaphore(2)

    suspend fun probe(): CoverProbeResult {
        val head =
            try {
                gate.withPermit {
                    reader.read(0, HEAD_BYTES - 1)
                } ?: return CoverProbeResult.Unsupported("range_unavailable")
            } catch (e: Throwable) {
                // A null reader result returns Unsupported straight from probe; any thrown error
                // becomes Failed, with its message or read_failed.
                return CoverProbeResult.Failed(e.message ?: "read_failed")
            }
        return when (val r = EmbeddedArtScanner.scan(head, totalLength)) {
            is ArtScanResult.Found -> CoverProbeResult.Found(r.art)
            is ArtScanResult.None -> CoverProbeResult.NoArt
            is ArtScanResult.Unsupported -> CoverProbeResult.Unsupported(r.reason)
            is ArtScanResult.NeedMore ->
                followUp(r.neededBytes, head)
        }
    }

    private suspend fun followUp(
        neededBytes: Int,
        head: ByteArray,
    ): CoverProbeResult {
        // The requested size is capped by MAX_SCAN_BYTES and by the known length. For example,
        // neededBytes 300000 with totalLength 200000 gives end 200000, unless MAX_SCAN_BYTES is
        // smaller.
        val end = (neededBytes.toLong().coerceAtMost(EmbeddedArtScanner.MAX_SCAN_BYTES.toLong())).let { e ->
            if (totalLength != null) minOf(e, totalLength) else e
        }
        // If the caps leave nothing beyond the head already scanned, a reread cannot help.
        if (end <= head.size) return CoverProbeResult.NoArt
        val buf =
            try {
                gate.withPermit {
                    // The reread starts at zero again, so the buffer repeats the head.
                    reader.read(0, end - 1)
                } ?: return CoverProbeResult.Unsupported("range_unavailable")
            } catch (e: Throwable) {
                return CoverProbeResult.Failed(e.message ?: "read_failed")
            }
        return when (val r = EmbeddedArtScanner.scan(buf, totalLength)) {
            is ArtScanResult.Found -> CoverProbeResult.Found(r.art)
            is ArtScanResult.None -> CoverProbeResult.NoArt
            is ArtScanResult.Unsupported -> CoverProbeResult.Unsupported(r.reason)
            is ArtScanResult.NeedMore -> CoverProbeResult.Unsupported("art_too_large")
        }
    }

    companion object {
        const val HEAD_BYTES = 128 * 1024L
    }
}

/**
 * For music/a.flac this gives music/a.cover.jpg, music/cover.jpg and music/folder.jpg. For a.flac,
 * with no directory, only a.cover.jpg is returned.
 */
fun coverSidecarCandidates(trackPath: String): List<String> {
    val dir = trackPath.substringBeforeLast('/', "")
    val base = trackPath.substringAfterLast('/')
    val stem = base.substringBeforeLast('.')
    return listOfNotNull(
        if (stem.isBlank()) null else "${if (dir.isBlank()) "" else "$dir/"}$stem.cover.jpg",
        if (dir.isBlank()) null else "$dir/cover.jpg",
        if (dir.isBlank()) null else "$dir/folder.jpg",
    )
}

/**
 * This builds the same per-track path as the first candidate, but it has no blank-stem check, so
 * dir/.flac yields dir/.cover.jpg.
 */
fun coverSidecarWritePath(trackPath: String): String {
    val dir = trackPath.substringBeforeLast('/', "")
    val base = trackPath.substringAfterLast('/')
    val stem = base.substringBeforeLast('.')
    return "${if (dir.isBlank()) "" else "$dir/"}$stem.cover.jpg"
}
