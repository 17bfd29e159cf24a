package cn.prilezo.ycmusics

/**
 * Text-change callback that sends each edited artist value to the view model.
 */
private class LyricMatchArtistUpdate(private val viewModel: MainViewModel) : (String) -> Unit {
    override fun invoke(artist: String) {
        viewModel.updateLyricMatchArtist(artist)
    }

}
