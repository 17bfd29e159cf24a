/*
 * Closed set of embedded-cover scan outcomes: art found, none, more bytes needed, or unsupported
 * with a reason.
 */
package cn.prilezo.ycmusics.media

/** 内嵌封面的扫描结果。 */
sealed interface ArtScanResult {
    data class Found(val art: EmbeddedArt) : ArtScanResult
    data object None : ArtScanResult
    data class NeedMore(val neededBytes: Int) : ArtScanResult
    data class Unsupported(val reason: String) : ArtScanResult
}
