/*
 * Builds a callback that calls the view model's deleteTrackFile when invoked.
 */
package cn.prilezo.ycmusics

internal fun deleteTrackFileAction(viewModel: MainViewModel): () -> Unit {
    return { viewModel.deleteTrackFile() }
}
