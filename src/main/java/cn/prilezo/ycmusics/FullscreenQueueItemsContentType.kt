/*
 * Returns a null content type for every queue row.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.Track

/**
 * 全屏队列列表的条目 contentType：所有条目都没有单独的内容类型。
 */
class FullscreenQueueItemsContentType(
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here.
        items[index]
        return null
    }
}
