/*
 * Maps a lazy-list index to the key of the item there.
 */
package cn.prilezo.ycmusics

internal class PlaylistsItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
