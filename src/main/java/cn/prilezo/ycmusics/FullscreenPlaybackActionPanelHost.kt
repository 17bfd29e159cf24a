package cn.prilezo.ycmusics

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import cn.prilezo.ycmusics.data.Track

/**
 * 全屏播放面板中的动作面板：页面切换写回 panelPage，关闭时隐藏动作面板。
 */
internal fun FullscreenPlaybackActionPanelHost(
    state: AppUiState,
    track: Track,
    viewModel: MainViewModel,
    panelPage: MutableState<PlaybackActionPanelPage>,
    showActionPanel: MutableState<Boolean>,
): @Composable AnimatedVisibilityScope.() -> Unit = {
    PlaybackActionPanel(
        state = state,
        track = track,
        viewModel = viewModel,
        page = panelPage.value,
        onPageChange = remember(panelPage) { { page: PlaybackActionPanelPage -> panelPage.value = page } },
        onClose = remember(showActionPanel) { { showActionPanel.value = false } },
        modifier = Modifier.fillMaxSize(),
    )
}
