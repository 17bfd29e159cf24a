/*
 * Pairs a track with its index letter and sort key.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.Track

internal data class IndexedTrack(
    val track: Track, val letter: Char, val sortText: String,
)
