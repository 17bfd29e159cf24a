/*
 * Shown while state.renameTrackFile is set. The field edits renameTrackFileName through the view
 * model. Confirming calls renameTrackFile with no argument, so both the file and the new name come
 * from the view model's state. Tapping outside and the cancel button both call
 * hideRenameTrackFile.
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
 * Renames the track's file on the server; the field starts with the current file name.
 */
@Composable
fun RenameTrackFileDialog(state: AppUiState, viewModel: MainViewModel) {
    // Only whether the value is present matters here; the value itself is not used in the dialog.
    state.renameTrackFile ?: return
    // The rename button is disabled while the name is empty or whitespace only.
    AlertDialog(
        onDismissRequest = { viewModel.hideRenameTrackFile() },
        title = { Text("重命名文件") },
        text = {
            OutlinedTextField(
                value = state.renameTrackFileName,
                onValueChange = { viewModel.updateRenameTrackFileName(it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("新文件名") },
                singleLine = true,
            )
        },
        confirmButton = {
            Button(
                onClick = { viewModel.renameTrackFile() },
                enabled = state.renameTrackFileName.isNotBlank(),
            ) { Text("重命名") }
        },
        dismissButton = {
            TextButton(onClick = { viewModel.hideRenameTrackFile() }, content = CancelButtonContent)
        },
    )
}
