/*
 * Wraps viewModel.hideAddToPlaylist as a no-argument callback for UI code.
 */
package cn.prilezo.ycmusics

internal class HideAddToPlaylistAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.hideAddToPlaylist()
    }
}
