/*
 * Builds one track card, wrapped in a swipe box when swipeToDeleteFile is set. TrackRowContent
 * produces all of the card's content and gestures. It receives the callbacks, the haptic feedback
 * handle and a menu-open flag held here; the card only hosts it. With swipeToDeleteFile, an
 * end-to-start swipe calls the delete callback, but the swipe itself is always refused. So the row
 * never leaves the list, and what follows is up to that callback.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import cn.prilezo.ycmusics.data.Track

/**
 * One track card: a tap plays, a double tap plays and opens the full player. With
 * swipeToDeleteFile, a swipe towards the start asks to delete the file; the row itself springs back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TrackRow(
    track: Track,
    index: Int?,
    isPlaying: Boolean,
    isFavorite: Boolean,
    isLocalAudioCached: Boolean,
    lyricSearchSnippet: String?,
    pathSnippet: String?,
    onToggleFavorite: () -> Unit,
    onShowAddToPlaylist: () -> Unit,
    onShowRenameTrackFile: () -> Unit,
    onShowDeleteTrackFile: () -> Unit,
    onPlay: () -> Unit,
    onPlayAndExpand: () -> Unit,
    swipeToDeleteFile: Boolean = false,
    compact: Boolean = false,
) {
    // The menu flag is remembered per track path, so a row that now shows a different track starts
    // with its menu closed.
    val menuExpanded = remember(track.path) { mutableStateOf(false) }
    val content = TrackRowContent(
        compact = compact,
        selected = isPlaying,
        index = index,
        track = track,
        cached = isLocalAudioCached,
        lyricSnippet = lyricSearchSnippet,
        pathSnippet = pathSnippet,
        onDoubleClick = onPlayAndExpand,
        onClick = onPlay,
        favorite = isFavorite,
        haptic = LocalHapticFeedback.current,
        onFavoriteClick = onToggleFavorite,
        menuExpanded = menuExpanded,
        onAddToPlaylistClick = onShowAddToPlaylist,
        onRenameFileClick = onShowRenameTrackFile,
        onDeleteFileClick = onShowDeleteTrackFile,
    )
    // The card is held as a composable lambda so the same card can be used plain or inside the
    // swipe box.
    val card = @Composable {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = if (compact) 2.dp else 3.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        ) {
            content(this)
        }
    }
    // Without swipe, the card is composed directly and no swipe state is created.
    if (!swipeToDeleteFile) {
        card()
        return
    }
    // The swipe state is remembered. Its confirm lambda reads the callback through this holder so
    // that it always calls the latest onShowDeleteTrackFile passed in.
    val onDelete = rememberUpdatedState(onShowDeleteTrackFile)
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            // The swipe only opens the delete dialog; returning false lets the row settle back.
            if (value == SwipeToDismissBoxValue.EndToStart) onDelete.value()
            false
        }
    )
    // Start-to-end swipes are disabled, so only the end-to-start direction does anything.
    SwipeToDismissBox(
        state = dismissState,
        enableDismissFromStartToEnd = false,
        backgroundContent = {
            // Painted only while the row is dragged, so nothing shows around the card at rest.
            if (dismissState.dismissDirection == SwipeToDismissBoxValue.EndToStart) {
                // The backing uses the card's vertical padding and shape, so it lines up exactly
                // behind the card.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(vertical = if (compact) 2.dp else 3.dp)
                        .background(MaterialTheme.colorScheme.errorContainer, CardDefaults.shape)
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    Text(
                        text = "移到系统垃圾桶",
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        },
    ) {
        card()
    }
}
