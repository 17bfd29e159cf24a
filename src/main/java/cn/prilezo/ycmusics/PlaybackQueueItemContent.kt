/*
 * Draws one queue entry as a full-width card in a lazy list, taking the track at the given index
 * from items. The current track, found by matching its path to currentPath, gets primary colours
 * and a marker before its number. The subtitle depends on whether state.cachedTrackPaths holds the
 * track's path, and it is left out when blank. Taps call viewModel.playTrack with queue rather
 * than items, so the list shown and the list played can differ.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cn.prilezo.ycmusics.data.Track

// One row of the playback queue; tapping a track other than the current one plays it within the queue.
class PlaybackQueueItemContent(
    private val items: List<Track>,
    private val currentPath: String?,
    private val viewModel: MainViewModel,
    private val queue: List<Track>,
    private val state: AppUiState,
) {
    /**
     * As an extension on LazyItemScope this serves as a lazy-list item body, and index must lie
     * within items or the lookup throws.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val item = items[index]
        // Matching is by path alone, so two entries with the same path both show as current.
        val isCurrent = item.path == currentPath
        val colors = CardDefaults.cardColors(
            containerColor = if (isCurrent) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.surfaceVariant
            },
        )
        // Keyed on every value the lambda reads, so a recomposed row never keeps an old item or
        // queue; tapping the current row does nothing.
        val onClick = remember(isCurrent, viewModel, item, queue) {
            {
                if (!isCurrent) {
                    viewModel.playTrack(item, queue)
                }
            }
        }

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            colors = colors,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, top = 7.dp, end = 3.dp, bottom = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(1.dp),
                ) {
                    // Numbering is one-based: for index 2 on the current track this is the marker,
                    // then "3. ", then the display title.
                    val title = buildString {
                        if (isCurrent) {
                            append("\u25b6 ")
                        }
                        append(index + 1)
                        append(". ")
                        append(displayTrackTitle(item))
                    }
                    Text(
                        text = title,
                        color = if (isCurrent) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Cache membership goes in as a flag, checked by path against the cached set.
                    val subtitle = displayTrackSubtitle(
                        item,
                        item.path in state.cachedTrackPaths,
                    )
                    // A blank subtitle drops the second Text, so the row shows a single line.
                    if (subtitle.isNotBlank()) {
                        Text(
                            text = subtitle,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
