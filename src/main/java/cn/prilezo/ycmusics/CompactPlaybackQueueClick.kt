package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.Track

/**
 * A tap on a compact queue row: the current track stays, any other plays within the queue.
 */
internal fun compactPlaybackQueueClick(current: Boolean, viewModel: MainViewModel, item: Track, queue: List<Track>) {
    CompactPlaybackQueueAction(current, viewModel, item, queue).invoke()
}
