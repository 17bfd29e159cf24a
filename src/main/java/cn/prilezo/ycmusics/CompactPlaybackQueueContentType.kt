/*
 * Content-type lambda that gives every list index a null type.
 */
package cn.prilezo.ycmusics

internal class CompactPlaybackQueueContentType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
