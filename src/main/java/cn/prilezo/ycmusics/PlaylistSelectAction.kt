/*
 * A no-argument callback that passes the whole playlist summary, not just its name, to
 * selectPlaylist.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.PlaylistSummary

internal class PlaylistSelectAction(
    private val viewModel: MainViewModel,
    private val playlist: PlaylistSummary,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectPlaylist(playlist)
    }
}
