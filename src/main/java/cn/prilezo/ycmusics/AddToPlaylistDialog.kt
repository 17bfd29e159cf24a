/*
 * Shows a dialog, only while a track is pending in addToPlaylistTrack, that adds that track to a
 * custom playlist. Tapping a listed name and confirming a typed name both call
 * viewModel.addTrackToPlaylist with that name. The typed name lives in state.newPlaylistName and
 * is written back through UpdateNewPlaylistNameAction, so the field is driven by UI state. An
 * outside tap and the cancel button close the dialog through the same hide action.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Adds the chosen track to an existing custom playlist (tap its name) or to a new one by name.
 */
@Composable
fun AddToPlaylistDialog(state: AppUiState, viewModel: MainViewModel) {
    // A null addToPlaylistTrack means no dialog, and returning early emits nothing. The dialog
    // therefore appears and disappears with that state field alone.
    val track = state.addToPlaylistTrack ?: return
    // One hide action object serves both onDismissRequest and the cancel button, so both close the
    // dialog the same way.
    val hide = HideAddToPlaylistAction(viewModel)
    AlertDialog(
        onDismissRequest = hide,
        title = { Text("添加到歌单") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = displayTrackTitle(track),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The names are the custom playlist map's keys, in the map's iteration order. An
                // empty map skips the list, which leaves only the name field.
                val names = state.playlists.custom.keys.toList()
                if (names.isNotEmpty()) {
                    // The list is capped at 240dp, so many playlists scroll inside the dialog
                    // instead of pushing the name field and buttons away.
                    LazyColumn(modifier = Modifier.heightIn(max = 240.dp)) {
                        items(names) { name ->
                            Text(
                                text = name,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { viewModel.addTrackToPlaylist(name) }
                                    .padding(vertical = 10.dp),
                                style = MaterialTheme.typography.bodyLarge,
                            )
                        }
                    }
                }
                // Typing adds nothing by itself; only the confirm button uses this name. That
                // button stays disabled while the name is blank, for example three spaces.
                OutlinedTextField(
                    value = state.newPlaylistName,
                    onValueChange = UpdateNewPlaylistNameAction(viewModel),
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("新歌单名称") },
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { viewModel.addTrackToPlaylist(state.newPlaylistName) },
                enabled = state.newPlaylistName.isNotBlank(),
            ) { Text("新建并添加") }
        },
        dismissButton = {
            TextButton(onClick = hide, content = CancelButtonContent)
        },
    )
}
