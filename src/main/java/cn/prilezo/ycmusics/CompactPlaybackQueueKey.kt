/*
 * Turns a key function that takes an index and an item into a key lambda that takes only the
 * index.
 */
package cn.prilezo.ycmusics

internal class CompactPlaybackQueueKey(private val key: (Int, Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
