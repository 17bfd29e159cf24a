/*
 * Serves as a queue row's click handler, holding the row's track and the queue it belongs to.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.Track

/**
 * 全屏队列条目的点击动作。
 */
internal class FullscreenQueueItemClick(
    private val current: Boolean,
    private val viewModel: MainViewModel,
    private val item: Track,
    private val queue: List<Track>,
) : () -> Unit {
    /**
     * 点击非当前曲目时，从队列中播放该曲目；当前曲目不做处理。
     */
    override fun invoke() {
        // A row flagged current is ignored; other rows pass the whole queue along.
        if (!current) {
            viewModel.playTrack(item, queue)
        }
    }
}
