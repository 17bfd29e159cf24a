/*
 * Adapts an index-and-track key function to an index-only lookup by reading the track at that
 * index.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.Track

/**
 * 全屏队列列表的条目 key：按下标取出条目后交给 key 函数。
 */
class FullscreenQueueItemsKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
