/*
 * Jumps a lazy list to a track index without animation, suspending until done.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTrackIndex(state: LazyListState, index: Int) {
    state.scrollToItem(index)
}
