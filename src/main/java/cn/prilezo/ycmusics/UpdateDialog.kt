/*
 * Shown while the state holds update info. The download button always calls openUpdateDownload.
 * Whether the dialog can be put off depends on forceUpdate. For a forced update, tapping outside
 * or pressing back does nothing and no later button is drawn, so downloading is the only action
 * offered.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Offers the newer version found by the update check. A forced update has no way to put it off.
 */
@Composable
fun UpdateDialog(state: AppUiState, viewModel: MainViewModel) {
    // With no update info, nothing is shown.
    val update = state.updateInfo ?: return
    // For a forced update, dismissal requests are ignored, so the dialog stays until the state
    // changes. Blank release notes show a fallback text. The notes are capped at 320dp high and
    // scroll inside that height.
    AlertDialog(
        onDismissRequest = { if (!update.forceUpdate) viewModel.dismissUpdateDialog() },
        title = { Text("发现新版本 ${update.versionName}") },
        text = {
            Text(
                text = update.releaseNotes.ifBlank { "暂无更新说明" },
                modifier = Modifier
                    .heightIn(max = 320.dp)
                    .verticalScroll(rememberScrollState()),
            )
        },
        confirmButton = {
            Button(onClick = { viewModel.openUpdateDownload() }) { Text("下载更新") }
        },
        dismissButton = if (update.forceUpdate) null else {
            { TextButton(onClick = { viewModel.dismissUpdateDialog() }) { Text("稍后") } }
        },
    )
}
