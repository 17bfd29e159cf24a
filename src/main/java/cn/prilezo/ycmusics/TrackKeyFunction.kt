/*
 * Adapts an (index, track) key lambda to an index-only key by looking up items[index].
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.Track

internal class TrackKeyFunction(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
