/*
 * A no-argument action that starts the confirmed lyric match through the view model.
 */
package cn.prilezo.ycmusics

internal class LyricMatchConfirmAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.startConfirmedLyricMatch()
    }

}
