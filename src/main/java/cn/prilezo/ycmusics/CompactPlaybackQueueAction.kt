/*
 * Click handler for a queue row that plays the row's track within the given queue unless that row
 * is already current.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.Track

internal class CompactPlaybackQueueAction(
    private val current: Boolean,
    private val viewModel: MainViewModel,
    private val item: Track,
    private val queue: List<Track>
) : () -> Unit {
    override fun invoke() {
        if (!current) viewModel.playTrack(item, queue)
    }
}
