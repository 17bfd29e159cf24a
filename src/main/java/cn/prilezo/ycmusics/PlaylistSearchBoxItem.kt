/*
 * Adapts PlaylistSearchBox into a lazy-list item body, passing the captured UI state and view
 * model through unchanged.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PlaylistSearchBoxItem(
    private val state: AppUiState,
    private val viewModel: MainViewModel,
) {
    /**
     * The scope parameter only fits the lazy item signature and is ignored.
     */
    @Suppress("UnusedReceiverParameter")
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        PlaylistSearchBox(
            state = state,
            viewModel = viewModel,
        )
    }
}
