/*
 * Shown while the state names a playlist to rename. The field edits state.newPlaylistName through
 * UpdateNewPlaylistNameAction. Confirming calls renamePlaylist with no argument, so the new name
 * comes from the view model's state. Tapping outside and the cancel button both call
 * hideRenamePlaylist.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Renames a custom playlist; the new name is edited in the shared playlist-name draft.
 */
@Composable
fun RenamePlaylistDialog(state: AppUiState, viewModel: MainViewModel) {
    // A null name means no rename is in progress, so nothing is drawn.
    val oldName = state.renamePlaylistName ?: return
    // The old name is the placeholder, visible only while the draft is empty. The rename button
    // stays disabled while the draft is blank or whitespace only.
    AlertDialog(
        onDismissRequest = { viewModel.hideRenamePlaylist() },
        title = { Text("重命名歌单") },
        text = {
            OutlinedTextField(
                value = state.newPlaylistName,
                onValueChange = UpdateNewPlaylistNameAction(viewModel),
                modifier = Modifier.fillMaxWidth(),
                label = { Text("新名称") },
                placeholder = { Text(oldName) },
                singleLine = true,
            )
        },
        confirmButton = {
            Button(
                onClick = { viewModel.renamePlaylist() },
                enabled = state.newPlaylistName.isNotBlank(),
            ) { Text("重命名") }
        },
        dismissButton = {
            TextButton(onClick = { viewModel.hideRenamePlaylist() }, content = CancelButtonContent)
        },
    )
}
