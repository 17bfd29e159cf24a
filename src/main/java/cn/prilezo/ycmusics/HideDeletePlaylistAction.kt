/*
 * Builds a callback that calls the view model's hideDeletePlaylist when invoked.
 */
package cn.prilezo.ycmusics

internal fun hideDeletePlaylistAction(viewModel: MainViewModel): () -> Unit {
    return { viewModel.hideDeletePlaylist() }
}
