/*
 * Starts an online cover search for the current track through the view model, as a no-argument
 * callback.
 */
package cn.prilezo.ycmusics

class SearchOnlineCoverAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.searchOnlineCoverForCurrentTrack()
    }
}
