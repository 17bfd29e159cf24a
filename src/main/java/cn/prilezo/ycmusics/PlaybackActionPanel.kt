/*
 * Draws the full player's bottom panel: a tab row with one tab per PlaybackActionPanelPage entry
 * and a close button, above the chosen page. The current page is not stored here. A tab tap goes
 * out through onPageChange, and the caller passes the new page back in. Each page reads AppUiState
 * and sends its actions to MainViewModel. The info page lists track fields and opens an image
 * picker for the cover. The queue page lists the playback queue, opened at the current track. The
 * lyric page nudges and saves the lyric offset.
 */
package cn.prilezo.ycmusics

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.prilezo.ycmusics.data.Track
import java.util.Locale

/**
 * The full player's action panel: page tabs and a close button over the chosen page (track info
 * and its actions, the queue, or the lyric offset).
 */
@Composable
fun PlaybackActionPanel(
    state: AppUiState,
    track: Track,
    viewModel: MainViewModel,
    page: PlaybackActionPanelPage,
    onPageChange: (PlaybackActionPanelPage) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 3.dp,
    ) {
        Column(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Tabs follow the enum's declaration order. The current page gets the primary
                // colour and semi-bold text; the other tabs get the muted colour and normal
                // weight.
                PlaybackActionPanelPage.entries.forEach { entry ->
                    TextButton(onClick = { onPageChange(entry) }) {
                        Text(
                            text = entry.label,
                            color = if (entry == page) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = if (entry == page) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
                // The weighted spacer takes the rest of the row, which pushes the close button to
                // the end.
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onClose) {
                    Text("关闭")
                }
            }
            // A when on the enum must cover every entry, so a new page entry needs a branch here.
            when (page) {
                PlaybackActionPanelPage.Info -> PlaybackInfoPage(state, track, viewModel)
                PlaybackActionPanelPage.Queue -> PlaybackQueuePage(state, track, viewModel)
                PlaybackActionPanelPage.LyricAdjust -> PlaybackLyricAdjustPage(state, viewModel)
            }
        }
    }
}

@Composable
private fun ColumnScope.PlaybackInfoPage(state: AppUiState, track: Track, viewModel: MainViewModel) {
    // The launcher is remembered across recompositions. A cancelled pick gives a null uri, which
    // is ignored.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) viewModel.setCoverArtFromImage(uri)
    }
    // weight(1f) comes from the ColumnScope receiver. It gives this list the space left under the
    // tabs, and the list scrolls inside that space.
    Column(
        modifier = Modifier
            .weight(1f)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        PlaybackInfoLine("标题", displayTrackTitle(track))
        PlaybackInfoLine("歌手", displayTrackArtist(track))
        PlaybackInfoLine("专辑", track.album)
        // Label and detail are joined with " · " and blank parts are dropped. For example, "FLAC"
        // and "" give "FLAC". If both are blank the result is "", which hides the line.
        PlaybackInfoLine("音质", listOf(track.qualityLabel, track.qualityDetail).filter { it.isNotBlank() }.joinToString(" · "))
        // A duration of zero or less gives a blank value, so the duration line is hidden.
        PlaybackInfoLine("时长", if (state.durationMs > 0L) formatPlaybackTime(state.durationMs) else "")
        PlaybackInfoLine("路径", track.path)
        PlaybackInfoLine("来源", state.playbackSourcePlaylist?.name ?: "")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled while a lyric refresh is running, so a second pull cannot start on top of
            // it.
            OutlinedButton(onClick = { viewModel.pullRemoteLyrics() }, enabled = !state.isRefreshingLyrics, contentPadding = PaddingValues(horizontal = 12.dp)) {
                Text("拉取服务器歌词", maxLines = 1)
            }
            OutlinedButton(onClick = { pickImage.launch("image/*") }, contentPadding = PaddingValues(horizontal = 12.dp)) {
                Text("选择图片作封面", maxLines = 1)
            }
        }
        // Returns to the source playlist first, then collapses the full player.
        OutlinedButton(
            onClick = {
                viewModel.returnToPlaybackSourcePlaylist()
                viewModel.setPlayerExpanded(false)
            }
        ) {
            Text("回到播放来源", maxLines = 1)
        }
    }
}

@Composable
private fun PlaybackInfoLine(label: String, value: String) {
    // Blank values leave their line out.
    if (value.isBlank()) return
    // The fixed 40dp label column keeps values aligned. Values wrap to at most three lines and are
    // then cut with an ellipsis.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            label,
            modifier = Modifier.width(40.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            value,
            modifier = Modifier.weight(1f),
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun ColumnScope.PlaybackQueuePage(state: AppUiState, track: Track, viewModel: MainViewModel) {
    val items = state.playbackQueue()
    val content = PlaybackQueueItemContent(items, track.path, viewModel, items, state)
    LazyColumn(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth(),
        state = rememberLazyListState(initialFirstVisibleItemIndex = items.indexOfFirst { it.path == track.path }.coerceAtLeast(0)),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Keys join the position and the path, for example "3:/music/a.mp3". This keeps keys
        // distinct when the same track is queued twice. Every row's content type is null.
        items(
            count = items.size,
            key = PlaybackQueueKey({ index, item -> "$index:${item.path}" }, items),
            contentType = PlaybackQueueContentType(items),
        ) { index ->
            with(content) { invoke(index) }
        }
    }
}

@Composable
private fun PlaybackLyricAdjustPage(state: AppUiState, viewModel: MainViewModel) {
    // The offset is shown in seconds with a sign and one decimal; for example, -1500 ms gives
    // "-1.5 秒". Locale.ROOT keeps the decimal point as a dot.
    Text(
        "歌词偏移：" + String.format(Locale.ROOT, "%+.1f 秒", state.lyricOffsetMs / 1000.0),
        style = MaterialTheme.typography.titleMedium,
    )
    // The note only reports that there are no lyrics; the offset buttons below stay usable.
    if (state.lyrics.isEmpty()) {
        Text(
            "当前没有歌词",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Four steps, −0.5, −0.1, +0.1 and +0.5 seconds, share the row's width equally. Each label
        // is formatted the same way as the offset, for example "+0.5秒".
        listOf(-500L, -100L, 100L, 500L).forEach { delta ->
            OutlinedButton(
                onClick = { viewModel.adjustLyricOffset(delta) },
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 4.dp),
            ) {
                Text(String.format(Locale.ROOT, "%+.1f秒", delta / 1000.0), maxLines = 1)
            }
        }
    }
    // Saving is enabled only while the offset is not zero.
    Button(onClick = { viewModel.saveAdjustedLyrics() }, enabled = state.lyricOffsetMs != 0L) {
        Text("保存调整")
    }
}
