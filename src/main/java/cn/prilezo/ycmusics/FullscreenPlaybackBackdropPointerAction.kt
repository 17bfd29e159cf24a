package cn.prilezo.ycmusics

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 全屏播放面板遮罩的指针处理：点按遮罩即隐藏动作面板。
 */
internal fun FullscreenPlaybackBackdropPointerAction(
    showActionPanel: MutableState<Boolean>,
): suspend PointerInputScope.() -> Unit = {
    hideActionPanelOnTap(showActionPanel)
}
