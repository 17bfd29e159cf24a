/*
 * A no-argument action that closes the lyric-match dialog through the view model.
 */
package cn.prilezo.ycmusics

internal class LyricMatchDismissAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissLyricMatchDialog()
    }

}
