/*
 * Builds the mini player card, shown while a track is current and not dismissed. It also provides
 * the play mode labels and the cover renderer that the full player uses too. The card's gestures
 * come from CompactPlaybackPointerInput on the whole card, while its buttons call the view model
 * directly. Toggling the more button shows CompactPlaybackQueue below the controls. The queue
 * lists state.playbackQueue(), offers the play modes and a dismiss button, and claims vertical
 * drags so that scrolling the queue does not trigger the card's swipes.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.prilezo.ycmusics.data.PlayMode
import cn.prilezo.ycmusics.data.Track

/**
 * Maps each PlayMode to its short label. The when is exhaustive over the four modes, so a new mode
 * forces a label here. The queue's mode buttons and the full player's mode button both use it.
 */
internal fun playModeLabel(mode: PlayMode): String = when (mode) {
    PlayMode.Sequence -> "顺序播放"
    PlayMode.RepeatAll -> "列表循环"
    PlayMode.Shuffle -> "随机播放"
    PlayMode.RepeatOne -> "单曲循环"
}

/**
 * The cover of track: its cached cover bytes when they belong to it, else a gradient from
 * coverPalette with the coverGlyph of its title.
 */
@Composable
internal fun PlaybackCover(state: AppUiState, track: Track, modifier: Modifier, glyphStyle: TextStyle) {
    // The bytes are looked up for this specific track and feed the decode below.
    val bytes = state.currentCoverBytes(track)
    // produceState is keyed on bytes, so a new byte array restarts decoding. Until decoding
    // finishes, or when it yields null, the bitmap is null and the gradient with the glyph shows.
    val bitmap by produceState<ImageBitmap?>(null, bytes) { value = decodeCoverBitmap(bytes, 800) }
    // Each palette value gets its alpha byte forced to 0xFF, so the gradient is opaque whatever
    // the top byte of the value is.
    val palette = coverPalette(track.path).map { Color(0xFF000000.toInt() or it) }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Brush.linearGradient(palette)),
        contentAlignment = Alignment.Center
    ) {
        // The value is copied into a local so the null check can smart-cast it, which a delegated
        // property cannot do.
        val image = bitmap
        if (image != null) {
            Image(image, contentDescription = "封面", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Text(coverGlyph(displayTrackTitle(track)), color = Color.White, style = glyphStyle)
        }
    }
}

/**
 * The mini player: swipe sideways to skip, up to expand, down to dismiss; a tap on the title
 * expands. The queue opens below it with the play modes and the dismiss button.
 */
@Composable
fun CurrentPlaybackPanel(
    state: AppUiState,
    viewModel: MainViewModel,
    modifier: Modifier = Modifier,
    compactLandscape: Boolean = false
) {
    // Both checks return before any remembered state is created, so nothing is drawn without a
    // current track or after a dismissal.
    val track = state.currentTrack ?: return
    if (state.miniPlayerDismissed) return
    val haptic = LocalHapticFeedback.current
    // The handler is remembered per view model and haptic instance. This keeps the pointerInput
    // key stable, so the gesture handler is not restarted on every recomposition.
    val pointerInput = remember(viewModel, haptic) { CompactPlaybackPointerInput(viewModel, haptic) }
    // The queue starts open in compact landscape and closed otherwise. rememberSaveable keeps the
    // toggle across configuration changes, and the initial value is read only when the state is
    // first created.
    val showQueue = rememberSaveable { mutableStateOf(compactLandscape) }
    val iconSize = if (compactLandscape) 16.dp else 18.dp
    val buttonSize = if (compactLandscape) 32.dp else 40.dp
    // The gesture handler sits on the whole card, so drags that start anywhere on it reach the
    // handler unless a child consumes them first.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .pointerInput(pointerInput) { with(pointerInput) { invoke() } },
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f))
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = if (compactLandscape) 6.dp else 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                PlaybackCover(
                    state,
                    track,
                    Modifier.size(if (compactLandscape) 36.dp else 44.dp),
                    MaterialTheme.typography.titleMedium
                )
                // Only the title column expands the player on tap; the cover and the buttons do
                // not.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { viewModel.setPlayerExpanded(true) }
                ) {
                    Text(
                        displayTrackTitle(track),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        fontWeight = FontWeight.SemiBold,
                        style = if (compactLandscape) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium
                    )
                    val artist = displayTrackArtist(track)
                    // A blank artist drops the second line, leaving the title alone in the column.
                    if (artist.isNotBlank()) {
                        Text(
                            artist,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
                // Unlike the full player's controls, these calls pass true as their argument.
                IconButton(onClick = { viewModel.previous(true) }, modifier = Modifier.size(buttonSize)) {
                    CompactPlaybackPreviousIcon(compactLandscape)()
                }
                IconButton(onClick = { viewModel.playPause(true) }, modifier = Modifier.size(buttonSize)) {
                    CompactPlaybackPlayPauseIcon(state, compactLandscape)()
                }
                IconButton(onClick = { viewModel.next(true) }, modifier = Modifier.size(buttonSize)) {
                    CompactPlaybackNextIcon(compactLandscape)()
                }
                // Flips the saveable queue flag. The more icon is tinted with the primary color
                // while the queue is open.
                IconButton(onClick = { showQueue.value = !showQueue.value }, modifier = Modifier.size(buttonSize)) {
                    MediaControlIcon(
                        PlaybackGlyph.More,
                        if (showQueue.value) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        Modifier.size(iconSize)
                    )
                }
            }
            if (showQueue.value) {
                CompactPlaybackQueue(state, viewModel, track, compactLandscape)
            }
        }
    }
}

@Composable
private fun CompactPlaybackQueue(state: AppUiState, viewModel: MainViewModel, track: Track, compactLandscape: Boolean) {
    // The queue is recomputed from state on each recomposition. Its size appears in the header and
    // also drives the list below.
    val queue = state.playbackQueue()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "播放队列 · ${queue.size} 首",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
        Spacer(Modifier.weight(1f))
        // The dismiss action is remembered per view model, so the button does not get a new
        // onClick object on each recomposition.
        TextButton(onClick = remember(viewModel) { CompactPlaybackDismissAction(viewModel) }) {
            Text("关闭播放器", style = MaterialTheme.typography.labelSmall)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
        // Shows one equal-width button per PlayMode entry and tints the active mode primary.
        // Choosing a mode passes true, like the mini player's controls.
        PlayMode.entries.forEach { mode ->
            TextButton(
                onClick = { viewModel.setPlayModeFromUi(mode, true) },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 2.dp)
            ) {
                Text(
                    playModeLabel(mode),
                    color = if (state.playMode == mode) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
    // The list opens scrolled to the first entry whose path matches the current track.
    // indexOfFirst gives -1 when the track is absent, and that is clamped to 0. The index applies
    // only when the list state is first created.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = queue.indexOfFirst { it.path == track.path }.coerceAtLeast(0)
    )
    LazyColumn(
        state = listState,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = if (compactLandscape) 180.dp else 220.dp)
            // Vertical drags here scroll the queue and never reach the mini player's swipes.
            .pointerInput(Unit) { awaitEachGesture { claimVerticalDrag(viewConfiguration.touchSlop) } },
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The key lambda joins index and path, for example "3:Music/a.flac". A track queued twice
        // therefore still gets two distinct keys.
        items(
            count = queue.size,
            key = CompactPlaybackQueueKey({ index, item -> "$index:${(item as Track).path}" }, queue),
            contentType = CompactPlaybackQueueContentType(queue)
        ) { index ->
            CompactPlaybackQueueItem(index, queue, track.path, viewModel, queue)
        }
    }
}
