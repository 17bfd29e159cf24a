/*
 * Builds a callback that calls the view model's deletePlaylist when invoked.
 */
package cn.prilezo.ycmusics

internal fun deletePlaylistAction(viewModel: MainViewModel): () -> Unit {
    return { viewModel.deletePlaylist() }
}
