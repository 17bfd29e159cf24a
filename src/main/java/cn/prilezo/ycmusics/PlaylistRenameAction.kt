/*
 * A no-argument callback that asks the view model to show renaming for one playlist, by name.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.PlaylistSummary

internal class PlaylistRenameAction(
    private val viewModel: MainViewModel,
    private val playlist: PlaylistSummary,
) : () -> Unit {
    override fun invoke() {
        viewModel.showRenamePlaylist(playlist.name)
    }
}
