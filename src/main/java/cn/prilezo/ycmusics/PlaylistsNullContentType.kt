/*
 * A shared function object that returns null for every item, whatever its type.
 */
package cn.prilezo.ycmusics

internal object PlaylistsNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
