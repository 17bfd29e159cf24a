/*
 * Gives every track index a null lazy-list content type; an out-of-range index throws first.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.Track

internal class TrackContentTypeFunction(private val items: List<Track>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
