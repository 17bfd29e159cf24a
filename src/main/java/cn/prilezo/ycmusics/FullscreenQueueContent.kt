/*
 * Shows the full-screen queue page filling all available space and passes state and viewModel
 * through unchanged. Back closes the page by setting the caller-owned showQueuePage flag to false.
 */
package cn.prilezo.ycmusics

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@Composable
internal fun AnimatedVisibilityScope.FullscreenQueueContent(
    state: AppUiState,
    viewModel: MainViewModel,
    showQueuePage: MutableState<Boolean>
) {
    FullscreenQueuePage(
        state = state,
        viewModel = viewModel,
        onBack = { showQueuePage.value = false },
        modifier = Modifier.fillMaxSize()
    )
}
