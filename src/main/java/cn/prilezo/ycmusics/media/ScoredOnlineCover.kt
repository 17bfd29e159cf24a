package cn.prilezo.ycmusics.media

/**
 * A candidate with its match score, from 0 (no likeness) to 1 (title and artist equal).
 */
data class ScoredOnlineCover(
    val candidate: OnlineCoverCandidate,
    val score: Double,
)
