/*
 * Suspends to listen for taps and sets showActionPanel to false on every tap, which hides the
 * action panel.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.hideActionPanelOnTap(showActionPanel: MutableState<Boolean>) {
    detectTapGestures(onTap = { showActionPanel.value = false })
}
