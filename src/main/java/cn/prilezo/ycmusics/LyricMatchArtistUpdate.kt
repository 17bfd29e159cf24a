/*
 * Forwards each edited artist string to the view model's lyric-match artist update.
 */
package cn.prilezo.ycmusics

internal class LyricMatchArtistUpdate(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(artist: String) {
        viewModel.updateLyricMatchArtist(artist)
    }

}
