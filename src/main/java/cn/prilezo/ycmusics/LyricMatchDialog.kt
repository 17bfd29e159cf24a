/*
 * Builds an alert dialog from lyricMatchDialog in the UI state and sends every edit and button
 * press to the view model as action objects, so the dialog holds no state of its own. What it
 * shows follows two flags. It is a preview when lyrics are present, and it shows the editor when
 * the user asked to edit or no lyrics came back.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shows a lyric service match (already applied for preview) to confirm, or the artist and title
 * fields to match again. Dismissing restores the previous lyrics through the view model.
 */
@Composable
fun LyricMatchDialog(state: AppUiState, viewModel: MainViewModel) {
    // A null lyricMatchDialog composes nothing, so the dialog is open exactly while the state
    // holds one.
    val dialog = state.lyricMatchDialog ?: return
    // A dialog with lyrics is a preview; without lyrics the editor is open from the start.
    val isPreview = dialog.rawLyrics.isNotBlank()
    // For example, a preview where the user tapped edit has both isPreview and isEditing true, so
    // the fields appear while the title still reads as a confirmation.
    val showEditor = dialog.isEditing || !isPreview
    AlertDialog(
        onDismissRequest = LyricMatchDismissAction(viewModel),
        title = { Text(if (isPreview) "确认歌词匹配" else "手动匹配歌词") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (showEditor) {
                    // Each keystroke goes to the view model. The field shows the state's value, so
                    // its text changes only once the state is updated.
                    OutlinedTextField(
                        value = dialog.artistName,
                        onValueChange = LyricMatchArtistUpdate(viewModel),
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("歌手") },
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = dialog.trackName,
                        onValueChange = LyricMatchTrackUpdate(viewModel),
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("歌名") },
                        singleLine = true,
                    )
                } else {
                    // Blank names are dropped before joining, so an empty artist with the title
                    // "Song" shows "Song" rather than " - Song".
                    Text(
                        text = listOf(dialog.artistName, dialog.trackName).filter { it.isNotBlank() }.joinToString(" - "),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    if (state.lyricStatus.isNotBlank()) {
                        Text(
                            text = state.lyricStatus,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    TextButton(onClick = LyricMatchEditAction(viewModel)) { Text("修改歌手和歌名") }
                }
            }
        },
        confirmButton = {
            Button(onClick = LyricMatchConfirmAction(viewModel)) {
                // The confirm label is chosen from both flags, the same pair that decides between
                // preview and editor.
                LyricMatchButtonLabel(isPreview, showEditor)(this)
            }
        },
        dismissButton = {
            TextButton(onClick = LyricMatchDismissAction(viewModel), content = CancelButtonContent)
        },
    )
}
