/*
 * Forwards each edited track string to the view model's lyric-match track update.
 */
package cn.prilezo.ycmusics

internal class LyricMatchTrackUpdate(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(track: String) {
        viewModel.updateLyricMatchTrack(track)
    }

}
