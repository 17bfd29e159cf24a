/*
 * Shows an online cover for the current track before it is saved, and appears only while the state
 * holds preview bytes. The bytes are decoded into a bitmap outside the main composition, and the
 * dialog is drawn without waiting for that to finish. Closing the dialog and the cancel button
 * both use DismissOnlineCoverPreviewAction, and saving uses ConfirmOnlineCoverSaveAction. So the
 * dialog stays on screen until the view model changes the state.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/**
 * Previews an online cover found for the current track; saving stores it next to the track.
 */
@Composable
fun OnlineCoverPreviewDialog(state: AppUiState, viewModel: MainViewModel) {
    // With no preview bytes, nothing is composed.
    val bytes = state.onlineCoverPreviewBytes ?: return
    // produceState restarts its producer whenever the bytes change, so each new preview is decoded
    // fresh. The value is null until decoding finishes.
    val bitmap by produceState<ImageBitmap?>(null, bytes) {
        value = decodeCoverBitmap(bytes, 600)
    }
    AlertDialog(
        onDismissRequest = DismissOnlineCoverPreviewAction(viewModel),
        title = { Text("在线封面预览") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // While the bitmap is null, because it is still decoding or decoding gave no
                // image, only the source line is shown.
                bitmap?.let {
                    // The cover fills the full width as a square; Crop cuts the longer side of a
                    // cover that is not square.
                    Image(
                        bitmap = it,
                        contentDescription = "在线封面",
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(1f),
                        contentScale = ContentScale.Crop,
                    )
                }
                // A blank source hides this line instead of showing an empty label.
                if (state.onlineCoverPreviewSource.isNotBlank()) {
                    Text(
                        text = "来源：${state.onlineCoverPreviewSource}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
        confirmButton = {
            Button(onClick = ConfirmOnlineCoverSaveAction(viewModel)) { Text("保存封面") }
        },
        dismissButton = {
            TextButton(onClick = DismissOnlineCoverPreviewAction(viewModel), content = CancelButtonContent)
        },
    )
}
