/*
 * Shows a confirmation dialog while state.deletePlaylistName is set, and names that playlist in
 * its message. The error-colored confirm button runs deletePlaylistAction. An outside tap and the
 * cancel button both run hideDeletePlaylistAction.
 */
package cn.prilezo.ycmusics

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * Asks before a custom playlist is deleted; its tracks stay in the library.
 */
@Composable
fun DeletePlaylistDialog(state: AppUiState, viewModel: MainViewModel) {
    // A null name means no deletion is pending, so nothing is drawn and clearing the field closes
    // the dialog.
    val name = state.deletePlaylistName ?: return
    AlertDialog(
        onDismissRequest = hideDeletePlaylistAction(viewModel),
        title = { Text("删除歌单") },
        text = { Text("确定删除歌单「$name」吗？") },
        confirmButton = {
            Button(
                onClick = deletePlaylistAction(viewModel),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            ) { Text("删除") }
        },
        dismissButton = {
            TextButton(onClick = hideDeletePlaylistAction(viewModel), content = CancelButtonContent)
        },
    )
}
