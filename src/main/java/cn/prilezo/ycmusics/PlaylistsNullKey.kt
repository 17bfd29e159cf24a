package cn.prilezo.ycmusics

/**
 * Always returns null, whatever item it is given.
 */
internal object PlaylistsNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
