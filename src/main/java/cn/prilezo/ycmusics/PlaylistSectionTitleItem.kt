/*
 * Renders one playlist section's title as a lazy-list item in the theme's titleSmall text style.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import cn.prilezo.ycmusics.data.PlaylistSection

internal class PlaylistSectionTitleItem(
    private val section: PlaylistSection,
) {
    /**
     * The LazyItemScope parameter only fits the lazy item signature; the body never reads it.
     */
    @Suppress("UnusedReceiverParameter")
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            text = section.title,
            style = MaterialTheme.typography.titleSmall,
        )
    }
}
