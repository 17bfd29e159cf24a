package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.SavedPlaybackState

internal fun MainViewModel.applySavedPlaybackState(state: SavedPlaybackState) {
    // Stores the state as given; nothing is restored here.
    savedPlaybackState = state
}
