/*
 * Adapts a key function of index and track to index-only form by looking up each track.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.Track

class PlaybackQueueKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
