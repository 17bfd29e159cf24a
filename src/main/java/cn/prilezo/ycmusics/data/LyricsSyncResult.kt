/*
 * Counts from one lyrics sync run: total tracks, then synced, skipped and failed.
 */
package cn.prilezo.ycmusics.data

data class LyricsSyncResult(
    val totalTracks: Int,
    val synced: Int,
    val skipped: Int,
    val failed: Int,
)
