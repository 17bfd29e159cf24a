/*
 * Outcomes of probing for embedded cover art: found, absent, not possible, or failed, with
 * reasons.
 */
package cn.prilezo.ycmusics.media

sealed interface CoverProbeResult {
    data class Found(val art: EmbeddedArt) : CoverProbeResult
    data object NoArt : CoverProbeResult
    /** 远程 Range 不可用等 */
    data class Unsupported(val reason: String) : CoverProbeResult
    data class Failed(val reason: String) : CoverProbeResult
}
