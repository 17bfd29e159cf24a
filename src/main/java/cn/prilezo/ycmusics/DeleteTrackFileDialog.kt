/*
 * Shows a confirmation dialog while state.deleteTrackFile holds a track, and shows that track's
 * name in the message. The error-colored confirm button runs deleteTrackFileAction. An outside tap
 * and the cancel button both run hideDeleteTrackFileAction.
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
 * Asks before the track's file is moved to the server's trash.
 */
@Composable
fun DeleteTrackFileDialog(state: AppUiState, viewModel: MainViewModel) {
    // With no pending track nothing is drawn, so clearing that field closes the dialog.
    val track = state.deleteTrackFile ?: return
    AlertDialog(
        onDismissRequest = hideDeleteTrackFileAction(viewModel),
        title = { Text("移到系统垃圾桶") },
        text = { Text("确定删除文件「${track.name}」吗？") },
        confirmButton = {
            Button(
                onClick = deleteTrackFileAction(viewModel),
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            ) { Text("删除") }
        },
        dismissButton = {
            TextButton(onClick = hideDeleteTrackFileAction(viewModel), content = CancelButtonContent)
        },
    )
}
