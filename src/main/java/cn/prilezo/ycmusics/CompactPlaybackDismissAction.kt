/*
 * Callback with no arguments that dismisses the mini player through the view model.
 */
package cn.prilezo.ycmusics

internal class CompactPlaybackDismissAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissMiniPlayer()
    }
}
