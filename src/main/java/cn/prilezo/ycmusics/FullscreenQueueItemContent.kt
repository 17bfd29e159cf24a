/*
 * Draws one entry of the fullscreen play queue inside a lazy list. The constructor captures the
 * list being shown, the playing track's path, the view model, the queue and the UI state. invoke
 * is then called once per index from a LazyItemScope. An entry whose path equals the current path
 * is highlighted and shows a play marker instead of its 1-based position. On click, the entry
 * passes its current flag, track, view model and queue to a FullscreenQueueItemClick, and its
 * subtitle reflects whether state lists the path as cached.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.prilezo.ycmusics.data.Track

internal class FullscreenQueueItemContent(
    private val items: List<Track>,
    private val currentPath: String?,
    private val viewModel: MainViewModel,
    private val queue: List<Track>,
    private val state: AppUiState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                    // index must be within 0 until items.size, otherwise the lookup throws.
                    val track = items[index]
                    // Only the path is compared, so duplicate entries sharing the playing path are
                    // all highlighted.
                    val isCurrent = track.path == currentPath
                    // clip comes before background and clickable so the tint and the click ripple
                    // follow the 10dp rounded corners. padding comes last so the padded area stays
                    // inside the touch target.
                    val itemModifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(
                            if (isCurrent) {
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                            } else {
                                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
                            }
                        )
                        .clickable(
                            onClick = remember(isCurrent, viewModel, track, queue) {
                                // remember keyed on these four values reuses one handler across
                                // recompositions and builds a new one only when a key changes,
                                // such as isCurrent flipping when playback reaches this track.
                                FullscreenQueueItemClick(
                                    current = isCurrent,
                                    viewModel = viewModel,
                                    item = track,
                                    queue = queue
                                )
                            }
                        )
                        .padding(horizontal = 10.dp, vertical = 11.dp)
                    Row(
                        modifier = itemModifier,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The fixed 52dp slot shows ▶ for the playing track and otherwise index +
                        // 1, so index 0 reads 1 and index 4 reads 5.
                        Text(
                            text = if (isCurrent) "▶" else "${index + 1}",
                            color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.width(52.dp)
                        )
                        // weight(1f) gives this column all width left after the marker and the
                        // 10dp gap, so long titles are ellipsized instead of widening the row.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                text = displayTrackTitle(track),
                                color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodyMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // Cache status is looked up by the same path used for the
                            // current-track test.
                            val subtitle = displayTrackSubtitle(
                                track = track,
                                isCached = state.cachedTrackPaths.contains(track.path)
                            )
                            // A blank subtitle leaves out the second line, so the entry is a
                            // single-line row.
                            if (subtitle.isNotBlank()) {
                                Text(
                                    text = subtitle,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
    }
}
