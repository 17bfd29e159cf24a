package cn.prilezo.ycmusics

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput

/**
 * 全屏播放面板的半透明遮罩：铺满父容器，指针输入交给 FullscreenPlaybackBackdropPointerAction 处理。
 */
internal fun FullscreenPlaybackBackdrop(
    boxScope: BoxWithConstraintsScope,
    showActionPanel: MutableState<Boolean>,
): @Composable AnimatedVisibilityScope.() -> Unit = {
    Box(
        with(boxScope) { Modifier.matchParentSize() }
            .background(Color.Black.copy(alpha = 0.35f))
            .pointerInput(Unit, remember(showActionPanel) { FullscreenPlaybackBackdropPointerAction(showActionPanel) })
    )
}
