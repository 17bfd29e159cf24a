package cn.prilezo.ycmusics

/**
 * Makes the same call as the downward swipe, so both paths dismiss alike.
 */
private class CompactPlaybackDismissAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissMiniPlayer()
    }
}
