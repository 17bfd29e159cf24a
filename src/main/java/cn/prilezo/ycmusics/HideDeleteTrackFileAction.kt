/*
 * Builds a callback that calls the view model's hideDeleteTrackFile when invoked.
 */
package cn.prilezo.ycmusics

internal fun hideDeleteTrackFileAction(viewModel: MainViewModel): () -> Unit {
    return { viewModel.hideDeleteTrackFile() }
}
