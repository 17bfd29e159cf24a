/*
 * Wraps viewModel.updateNewPlaylistName as a one-string callback that forwards each edited name.
 */
package cn.prilezo.ycmusics

internal class UpdateNewPlaylistNameAction(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.updateNewPlaylistName(name)
    }
}
