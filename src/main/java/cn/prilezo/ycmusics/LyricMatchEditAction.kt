/*
 * A no-argument action that opens the lyric-match info for editing through the view model.
 */
package cn.prilezo.ycmusics

internal class LyricMatchEditAction(private val viewModel: MainViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.editLyricMatchInfo()
    }

}
