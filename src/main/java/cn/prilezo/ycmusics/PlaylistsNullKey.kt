package cn.prilezo.ycmusics

/**
 * Always returns null, whatever item it is given.
 */
private object PlaylistsNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
