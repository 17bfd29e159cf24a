/*
 * Renders one row of a compact playback queue. It takes the track at index from items and tints
 * the row when its path equals currentPath. The row shows a play marker or a 1-based number, then
 * a one-line title and artist. A tap passes the row's current flag, the track and the separate
 * queue list to compactPlaybackQueueClick.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.prilezo.ycmusics.data.Track

@Composable
internal fun CompactPlaybackQueueItem(
    index: Int,
    items: List<Track>,
    currentPath: String?,
    viewModel: MainViewModel,
    queue: List<Track>
) {
    // Indexing throws if index falls outside items, so the caller must pass a valid position.
    val track = items[index]
    // Tracks are matched by path alone, so every entry with the same path shows as current.
    val isCurrent = track.path == currentPath
    val artist = displayTrackArtist(track)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(7.dp))
            .background(
                if (isCurrent) {
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
                } else {
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
                }
            )
            .clickable { compactPlaybackQueueClick(isCurrent, viewModel, track, queue) }
            .padding(horizontal = 8.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(
            if (isCurrent) "▶" else "${index + 1}",
            modifier = Modifier.width(42.dp),
            color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
        Text(
            displayTrackTitle(track) + if (artist.isBlank()) "" else " · $artist",
            modifier = Modifier.weight(1f),
            color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
