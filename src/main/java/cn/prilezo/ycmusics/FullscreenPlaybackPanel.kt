/*
 * Builds the expanded player for the current track, as two columns when the area is wider than
 * tall and as one column otherwise. It keeps the screen awake while shown. It holds three saveable
 * states: whether the action panel is open, whether the queue page is open, and which panel page
 * is selected. Lyrics follow the playing line until the user drags the list or taps a line, and
 * several effects coordinate that handoff through shared mutable states. The seek bar keeps its
 * own drag value and seeks only when a drag ends.
 */
package cn.prilezo.ycmusics

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import cn.prilezo.ycmusics.data.Track

/**
 * Milliseconds as m:ss, e.g. 83_000 gives "1:23".
 */
internal fun formatPlaybackTime(ms: Long): String {
    // Negative input counts as zero, and integer division drops the part below one second, so
    // 59_999 gives "0:59".
    val totalSeconds = ms.coerceAtLeast(0L) / 1000L
    // Seconds are padded to two digits and minutes are not capped, so 3_725_000 gives "62:05".
    return "%d:%02d".format(totalSeconds / 60L, totalSeconds % 60L)
}

/**
 * The full player: cover, lyrics that follow playback, seek bar, controls and the actions; the
 * action panel and the queue page open over it. The screen stays on while it is shown.
 */
@Composable
fun FullscreenPlaybackPanel(state: AppUiState, viewModel: MainViewModel, modifier: Modifier = Modifier) {
    val track = state.currentTrack ?: return
    val view = LocalView.current
    // Sets keepScreenOn when the panel enters composition and returns KeepScreenOnDisposable as
    // the dispose result. The effect restarts if the view changes.
    DisposableEffect(view) {
        view.keepScreenOn = true
        KeepScreenOnDisposable(view)
    }
    val showActionPanel = rememberSaveable { mutableStateOf(false) }
    val showQueuePage = rememberSaveable { mutableStateOf(false) }
    // The page starts at Info and is saveable like the two flags. It is handed to the action panel
    // host.
    val panelPage = rememberSaveable { mutableStateOf(PlaybackActionPanelPage.Info) }
    // Back closes the topmost layer first. The queue page is drawn last, above the action panel,
    // so it closes before the panel, and the player collapses only when neither is open.
    BackHandler {
        when {
            showQueuePage.value -> showQueuePage.value = false
            showActionPanel.value -> showActionPanel.value = false
            else -> viewModel.setPlayerExpanded(false)
        }
    }
    BoxWithConstraints(modifier = modifier) {
        val panelWidth = maxWidth
        val panelHeight = maxHeight
        // Only a width greater than the height picks the side-by-side layout, so a square area
        // gets the stacked one.
        val compactLandscape = panelWidth > panelHeight
        if (compactLandscape) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Column(
                    modifier = Modifier
                        .weight(0.45f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    FullscreenTopBar(viewModel)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The cover is 32% of the height but never more than 120dp; for example,
                        // 300dp tall gives 96dp.
                        PlaybackCover(state, track, Modifier.size(min(panelHeight * 0.32f, 120.dp)), MaterialTheme.typography.displaySmall)
                        FullscreenTrackTitle(track, compactLandscape, Modifier.weight(1f))
                    }
                    // This weighted spacer pushes the seek bar, controls and actions to the bottom
                    // of the left column.
                    Spacer(Modifier.weight(1f))
                    FullscreenSeekBar(state, viewModel)
                    FullscreenControls(state, viewModel, compactLandscape, showQueuePage)
                    FullscreenActions(state, track, viewModel, compactLandscape, showActionPanel)
                }
                // The lyrics take the remaining 55% of the width at full height.
                FullscreenLyrics(state, track, viewModel, compactLandscape, Modifier.weight(0.55f).fillMaxHeight())
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FullscreenTopBar(viewModel)
                // The cover is the smaller of the full width and 34% of the height; for example,
                // 400dp wide and 800dp tall gives 272dp.
                PlaybackCover(
                    state,
                    track,
                    Modifier
                        .align(Alignment.CenterHorizontally)
                        .size(min(panelWidth, panelHeight * 0.34f)),
                    MaterialTheme.typography.displayLarge
                )
                FullscreenTrackTitle(track, compactLandscape, Modifier.fillMaxWidth())
                // The lyrics take all the height left over after the fixed-size rows.
                FullscreenLyrics(state, track, viewModel, compactLandscape, Modifier.weight(1f).fillMaxWidth())
                FullscreenSeekBar(state, viewModel)
                FullscreenControls(state, viewModel, compactLandscape, showQueuePage)
                FullscreenActions(state, track, viewModel, compactLandscape, showActionPanel)
            }
        }
        // The backdrop fades over the whole panel, and both it and the action panel follow
        // showActionPanel, so they open and close together. They are drawn after the layouts so
        // they sit on top.
        AnimatedVisibility(
            visible = showActionPanel.value,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut(),
            content = FullscreenPlaybackBackdrop(this, showActionPanel)
        )
        // The action panel fills 85% of the height in landscape and 62% otherwise. Passing the
        // full height to the slide makes it enter from just below the bottom edge.
        AnimatedVisibility(
            visible = showActionPanel.value,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .fillMaxHeight(if (compactLandscape) 0.85f else 0.62f),
            enter = slideInVertically { it },
            exit = slideOutVertically { it },
            content = FullscreenPlaybackActionPanelHost(state, track, viewModel, panelPage, showActionPanel)
        )
        // The queue page slides in from the right by its own width, and since it is drawn last it
        // also covers the action panel.
        AnimatedVisibility(
            visible = showQueuePage.value,
            modifier = Modifier.fillMaxSize(),
            enter = slideInHorizontally { it },
            exit = slideOutHorizontally { it }
        ) {
            FullscreenQueueContent(state, viewModel, showQueuePage)
        }
    }
}

@Composable
private fun FullscreenTopBar(viewModel: MainViewModel) {
    // The fixed 64dp spacer after the two weighted spacers offsets the collapse button on the
    // left, which roughly centers the title.
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { viewModel.setPlayerExpanded(false) }) {
            Text("收起")
        }
        Spacer(Modifier.weight(1f))
        Text("正在播放", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.weight(1f))
        Spacer(Modifier.size(64.dp, 1.dp))
    }
}

@Composable
private fun FullscreenTrackTitle(track: Track, compactLandscape: Boolean, modifier: Modifier) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            displayTrackTitle(track),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            fontWeight = FontWeight.SemiBold,
            style = if (compactLandscape) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge
        )
        val artist = displayTrackArtist(track)
        // The artist line appears only when it is not blank.
        if (artist.isNotBlank()) {
            Text(
                artist,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
private fun FullscreenLyrics(
    state: AppUiState,
    track: Track,
    viewModel: MainViewModel,
    compactLandscape: Boolean,
    modifier: Modifier
) {
    val listState = rememberLazyListState()
    // These three states are keyed on track.path, so a track change clears any drag, preview and
    // tapped target. listState is not keyed and keeps its scroll position.
    val userDragging = remember(track.path) { mutableStateOf(false) }
    val previewLyricIndex = remember(track.path) { mutableStateOf<Int?>(null) }
    // Holds a tapped line index that overrides currentLyricIndex for both the highlight and the
    // follow target until it is set back to null.
    val manualLyricTargetIndex = remember(track.path) { mutableStateOf<Int?>(null) }
    // Only a finger on the list marks a drag; the follow scroll below is not one.
    val isDragged by listState.interactionSource.collectIsDraggedAsState()
    // This effect only ever sets userDragging to true and never sets it back to false.
    LaunchedEffect(isDragged) {
        if (isDragged) userDragging.value = true
    }
    val followLyricIndex =
        if (userDragging.value || state.lyrics.isEmpty()) null else manualLyricTargetIndex.value ?: state.currentLyricIndex
    // The effect restarts when the target line or the lyric list changes, which cancels any scroll
    // still in progress.
    LaunchedEffect(followLyricIndex, state.lyrics) {
        LyricsAutoScroll(followLyricIndex, state, listState)()
    }
    // The key is the userDragging state object, not its value. This coroutine therefore starts
    // once per track and lyric list instead of restarting on every drag.
    LaunchedEffect(listState, userDragging, state.lyrics) {
        LyricsDragTracker(listState, state, viewModel, userDragging, previewLyricIndex, manualLyricTargetIndex)()
    }
    LaunchedEffect(listState, userDragging, state.lyrics) {
        LyricsScrollPreviewReset(listState, userDragging, state, previewLyricIndex)()
    }
    // Keyed on the index, drag flag and target values, so it runs again whenever any of them
    // changes.
    LaunchedEffect(state.currentLyricIndex, userDragging.value, manualLyricTargetIndex.value) {
        LyricsManualTargetReset(state, userDragging, manualLyricTargetIndex)()
    }
    // The highlight uses the same precedence as following, but dragging does not suppress it.
    val highlighted = manualLyricTargetIndex.value ?: state.currentLyricIndex
    BoxWithConstraints(modifier = modifier) {
        // The 40% top padding and 50% bottom padding let the first and last lines scroll into the
        // middle area of the box.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = maxHeight * 0.4f, bottom = maxHeight * 0.5f),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (state.lyrics.isEmpty()) {
                // With no lyrics, a single status item is shown instead of lines.
                item { LyricStatusText(state, compactLandscape) }
            } else {
                itemsIndexed(state.lyrics) { index, line ->
                    val preview = index == previewLyricIndex.value
                    val current = index == highlighted
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                if (preview) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f) else MaterialTheme.colorScheme.surface.copy(alpha = 0f),
                                RoundedCornerShape(8.dp)
                            )
                            .clickable {
                                // The target is set before seeking, so the tapped line is
                                // highlighted and followed at once, before playback catches up.
                                manualLyricTargetIndex.value = index
                                viewModel.seekToLyric(index)
                            }
                            .padding(horizontal = 8.dp, vertical = if (compactLandscape) 4.dp else 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            line.text.ifBlank { "♪" },
                            modifier = Modifier.weight(1f),
                            color = if (current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = if (current) FontWeight.SemiBold else FontWeight.Normal,
                            textAlign = TextAlign.Center,
                            style = if (compactLandscape) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge
                        )
                        // The timestamp appears only on the preview row.
                        if (preview) {
                            Text(
                                formatPlaybackTime(line.timeMs),
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun FullscreenSeekBar(state: AppUiState, viewModel: MainViewModel) {
    // Holds the thumb value during a drag; null means the slider shows the playback position.
    val dragPosition = remember { mutableStateOf<Float?>(null) }
    val duration = state.durationMs.coerceAtLeast(0L)
    // The playback position is clamped into 0..duration, so a value past the end stays inside the
    // slider range.
    val position = dragPosition.value ?: state.positionMs.coerceIn(0L, duration).toFloat()
    Column {
        // The range end is at least 1 because a 0..0 range is empty, and the slider stays disabled
        // until a positive duration is known. Seeking happens once, when the drag finishes. The
        // drag value is then cleared so the slider returns to the live position.
        Slider(
            value = position,
            onValueChange = { dragPosition.value = it },
            onValueChangeFinished = {
                dragPosition.value?.let { viewModel.seekTo(it.toLong()) }
                dragPosition.value = null
            },
            valueRange = 0f..duration.toFloat().coerceAtLeast(1f),
            enabled = duration > 0L
        )
        Row {
            // While dragging, the elapsed time follows the thumb rather than playback.
            Text(formatPlaybackTime(position.toLong()), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.weight(1f))
            Text(formatPlaybackTime(duration), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun FullscreenControls(
    state: AppUiState,
    viewModel: MainViewModel,
    compactLandscape: Boolean,
    showQueuePage: MutableState<Boolean>
) {
    val iconSize: Dp = if (compactLandscape) 22.dp else 26.dp
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // cyclePlayMode takes no argument, unlike the mini player's mode buttons.
        TextButton(onClick = { viewModel.cyclePlayMode() }) {
            Text(playModeLabel(state.playMode), maxLines = 1, style = MaterialTheme.typography.labelMedium)
        }
        IconButton(onClick = { viewModel.previous() }) {
            MediaControlIcon(PlaybackGlyph.Previous, MaterialTheme.colorScheme.onSurface, Modifier.size(iconSize))
        }
        FilledIconButton(
            onClick = { viewModel.playPause() },
            modifier = Modifier.size(if (compactLandscape) 48.dp else 60.dp)
        ) {
            MediaControlIcon(
                if (state.isPlaying) PlaybackGlyph.Pause else PlaybackGlyph.Play,
                MaterialTheme.colorScheme.onPrimary,
                Modifier.size(iconSize)
            )
        }
        IconButton(onClick = { viewModel.next() }) {
            MediaControlIcon(PlaybackGlyph.Next, MaterialTheme.colorScheme.onSurface, Modifier.size(iconSize))
        }
        // This only opens the queue page. Back closes it, and the flag is also handed to
        // FullscreenQueueContent.
        TextButton(onClick = { showQueuePage.value = true }) {
            Text("队列", maxLines = 1, style = MaterialTheme.typography.labelMedium)
        }
    }
}

@Composable
private fun FullscreenActions(
    state: AppUiState,
    track: Track,
    viewModel: MainViewModel,
    compactLandscape: Boolean,
    showActionPanel: MutableState<Boolean>
) {
    // Favorite status is a lookup of the track path in state.favoriteNames().
    val favorite = track.path in state.favoriteNames()
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        TextButton(onClick = { viewModel.toggleFavorite(track) }) {
            // Compact landscape uses a different label composable from the stacked layout.
            if (compactLandscape) FavoriteLabel(favorite) else FavoriteButtonLabel(favorite)
        }
        // The button is disabled while a refresh is running, so a tap cannot start a second one;
        // the cover search below works the same way.
        TextButton(
            onClick = remember(viewModel) { RefreshCurrentLyricsAction(viewModel) },
            enabled = !state.isRefreshingLyrics
        ) {
            RefreshLyricsLabel(state)
        }
        TextButton(
            onClick = remember(viewModel) { SearchOnlineCoverAction(viewModel) },
            enabled = !state.isSearchingOnlineCover
        ) {
            RefreshCoverLabel(state)
        }
        IconButton(onClick = { showActionPanel.value = true }) {
            MediaControlIcon(PlaybackGlyph.More, MaterialTheme.colorScheme.onSurfaceVariant, Modifier.size(18.dp))
        }
    }
    // An error takes priority over a status message and is shown in the error color. A null or
    // blank result shows no line.
    val message = state.errorMessage ?: state.statusMessage
    if (!message.isNullOrBlank()) {
        Text(
            message,
            color = if (state.errorMessage != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
