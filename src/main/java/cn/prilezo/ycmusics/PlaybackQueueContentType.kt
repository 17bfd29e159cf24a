/*
 * Maps each queue index to a null content type after indexing the track list.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.Track

class PlaybackQueueContentType(
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
