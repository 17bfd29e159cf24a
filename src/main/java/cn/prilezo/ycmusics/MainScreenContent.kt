/*
 * Builds the tabbed main area: a tab row chosen from the state's screen, then Settings, the
 * indexed All songs list, an open playlist's tracks, or the playlist list. Every control only
 * calls the view model, and each screen redraws from the AppUiState passed in, so no screen keeps
 * its own copy of settings or selection. All songs sorts the filtered tracks by index letter and
 * maps each letter to its first row for a side bar. It also scrolls on request through the
 * caller's list state. Landscape makes track rows compact.
 */
package cn.prilezo.ycmusics

import android.content.res.Configuration
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.prilezo.ycmusics.data.PlaylistSection
import cn.prilezo.ycmusics.data.PlaylistSummary
import cn.prilezo.ycmusics.data.Track
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The order here fixes each tab's index. TabRow's selected index is looked up in this list, so
 * reordering moves labels and selection together.
 */
private val screenTabs = listOf(
    AppScreen.AllSongs to "所有歌曲",
    AppScreen.Playlists to "我的歌单",
    AppScreen.SystemRecommendations to "系统推荐",
    AppScreen.Settings to "设置",
)

/**
 * GIB is a Long, so a product such as 10 * GIB = 10737418240 bytes does not overflow Int.
 */
private const val GIB = 1024L * 1024L * 1024L

/**
 * These are the cache limits offered, in GiB; a stored limit matching none of them leaves every
 * chip unselected.
 */
private val playbackCacheChoices = listOf(1L, 2L, 5L, 10L)

/**
 * Tabs over the current screen: All songs, a playlist list (or the open playlist's tracks), or
 * Settings. Rows are compact in landscape.
 */
@Composable
fun MainScreenContent(
    state: AppUiState,
    viewModel: MainViewModel,
    allSongsListState: LazyListState,
    modifier: Modifier = Modifier,
) {
    // The orientation is read from the configuration, so a rotation recomposes with the other row
    // style.
    val compactTrackRows = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // A finished job's status message is cleared after a while; a running job's message stays.
    LaunchedEffect(state.statusMessage, state.isLoading) {
        // The effect restarts whenever the message or the loading flag changes, cancelling any
        // pending delay. A message replaced within four seconds therefore gets its own full four
        // seconds, and a message is never cleared while loading.
        if (state.statusMessage != null && !state.isLoading) {
            delay(4_000)
            viewModel.clearStatusMessage()
        }
    }
    Column(modifier = modifier.fillMaxSize()) {
        // indexOfFirst gives -1 for a screen absent from screenTabs; coerceAtLeast(0) then
        // highlights the first tab instead of passing an invalid index.
        TabRow(selectedTabIndex = screenTabs.indexOfFirst { it.first == state.screen }.coerceAtLeast(0)) {
            screenTabs.forEach { (screen, label) ->
                // The content slot has no side padding, so the four labels fit a 320 dp wide screen.
                Tab(
                    selected = state.screen == screen,
                    onClick = { viewModel.setScreen(screen) },
                    modifier = Modifier.height(48.dp),
                ) { Text(label, maxLines = 1, style = MaterialTheme.typography.titleSmall) }
            }
        }
        when {
            // Branch order matters. Settings and All songs are matched by screen, and every other
            // screen, the recommendations tab included, falls to the playlist branches. Those show
            // tracks only when the flag is set and a playlist is selected.
            state.screen == AppScreen.Settings -> SettingsContent(state, viewModel)
            state.screen == AppScreen.AllSongs -> AllSongsContent(state, viewModel, allSongsListState, compactTrackRows)
            state.showPlaylistTracks && state.selectedPlaylist != null ->
                PlaylistTracksContent(state, viewModel, state.selectedPlaylist, compactTrackRows)
            else -> PlaylistsContent(state, viewModel)
        }
    }
}

@Composable
private fun ColumnScope.SettingsContent(state: AppUiState, viewModel: MainViewModel) {
    // The config is read once per composition. Each change copies it with one property replaced
    // and sends the whole object to updateConfig.
    val config = state.config
    Column(
        modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        OutlinedTextField(
            value = config.baseUrl,
            onValueChange = { viewModel.updateConfig(config.copy(baseUrl = it)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("WebDAV 地址") },
            placeholder = { Text("https://example.com/dav/music") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            singleLine = true,
        )
        OutlinedTextField(
            value = config.username,
            onValueChange = { viewModel.updateConfig(config.copy(username = it)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("用户名") },
            singleLine = true,
        )
        // PasswordVisualTransformation masks only the display; the value sent to updateConfig is
        // the plain text.
        OutlinedTextField(
            value = config.password,
            onValueChange = { viewModel.updateConfig(config.copy(password = it)) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("密码") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
        )
        SettingsSwitchRow("校验 SSL 证书", config.verifySsl) {
            viewModel.updateConfig(config.copy(verifySsl = it))
        }
        // Only this row passes primary, so only its first button is filled, marking save as the
        // main action.
        SettingsButtonRow("保存配置", { viewModel.saveConfig() }, "测试连接", { viewModel.testConnection() }, primary = true)
        SettingsButtonRow("加载曲库", { viewModel.loadLibrary() }, "重新扫描曲库", { viewModel.refreshByScan() })
        SettingsButtonRow("批量同步歌词", { viewModel.syncLyrics() }, "检查更新", { viewModel.checkForUpdates() })
        SettingsButtonRow("分享诊断日志", { viewModel.shareDiagnosticLog() }, "清理日志", { viewModel.clearDiagnosticLogs() })
        Text(
            text = "播放缓存上限",
            style = MaterialTheme.typography.titleSmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Selection compares exact bytes: the 2 GB chip is selected only when the limit equals
            // 2 * 1073741824 = 2147483648.
            playbackCacheChoices.forEach { gib ->
                FilterChip(
                    selected = state.playbackCacheMaxBytes == gib * GIB,
                    onClick = { viewModel.setPlaybackCacheMaxBytes(gib * GIB) },
                    label = { Text("$gib GB") },
                )
            }
        }
        SettingsSwitchRow("音量均衡", state.loudnessNormalization) {
            viewModel.setLoudnessNormalization(it)
        }
    }
}

/**
 * The label takes the remaining width through weight, which pushes the switch to the end of the
 * row.
 */
@Composable
private fun SettingsSwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Both buttons carry weight(1f), so they split the row evenly whatever their labels, and maxLines
 * = 1 keeps a long label from growing the row.
 */
@Composable
private fun SettingsButtonRow(
    firstLabel: String,
    onFirst: () -> Unit,
    secondLabel: String,
    onSecond: () -> Unit,
    primary: Boolean = false,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (primary) {
            Button(onClick = onFirst, modifier = Modifier.weight(1f)) { Text(firstLabel, maxLines = 1) }
        } else {
            OutlinedButton(onClick = onFirst, modifier = Modifier.weight(1f)) { Text(firstLabel, maxLines = 1) }
        }
        OutlinedButton(onClick = onSecond, modifier = Modifier.weight(1f)) { Text(secondLabel, maxLines = 1) }
    }
}

/**
 * The index letter comes from the pinyin initial, else the title's first character; anything
 * outside A-Z files under '#'.
 */
private fun indexedTrack(track: Track): IndexedTrack {
    // firstOrNull yields null when both the initial and the title are empty. uppercaseChar lets a
    // lowercase initial such as 'z' file under 'Z'.
    val first = track.pinyinInitial.ifBlank { displayTrackTitle(track) }.firstOrNull()?.uppercaseChar()
    // Digits, other scripts and null all map to '#'; an example is a title starting with '7' that
    // has no initial.
    val letter = if (first != null && first in 'A'..'Z') first else '#'
    // The sort text falls back to the title and is lowercased, so case does not affect order
    // within a letter.
    return IndexedTrack(track, letter, track.sortKey.ifBlank { displayTrackTitle(track) }.lowercase())
}

@Composable
private fun ColumnScope.AllSongsContent(
    state: AppUiState,
    viewModel: MainViewModel,
    allSongsListState: LazyListState,
    compactTrackRows: Boolean,
) {
    // This is remembered per filteredTracks, so sorting reruns only when that list changes. Since
    // '#' sorts before 'A' as a Char, the '#' group comes first.
    val indexed = remember(state.filteredTracks) {
        state.filteredTracks.map { indexedTrack(it) }.sortedWith(compareBy({ it.letter }, { it.sortText }))
    }
    val tracks = remember(indexed) { indexed.map { it.track } }
    val letterStarts = remember(indexed) {
        // distinctBy keeps each letter's first row: letters [#, A, A, B] give [(#,0), (A,1),
        // (B,3)], the indexes the side bar scrolls to.
        indexed.withIndex().distinctBy { it.value.letter }.map { it.value.letter to it.index }
    }
    val favoriteNames = state.favoriteNames()
    // The scope lets the letter clicks, which are not composable, launch the suspending scroll.
    val scope = rememberCoroutineScope()
    // Each new request scrolls the list to the current track.
    LaunchedEffect(state.scrollToCurrentRequest) {
        // A request value of 0 is skipped; only a changed, non-zero value scrolls.
        if (state.scrollToCurrentRequest == 0L) return@LaunchedEffect
        // The index is in the sorted display order. A result of -1, when nothing plays or the
        // track is filtered out, skips the scroll.
        val index = tracks.indexOfFirst { it.path == state.currentTrack?.path }
        if (index >= 0) scrollToTrackIndex(allSongsListState, index)
    }
    // The search box sits outside the LazyColumn, so it stays visible while the list scrolls.
    PlaylistSearchBox(state, viewModel)
    Row(modifier = Modifier.weight(1f).fillMaxWidth()) {
        LazyColumn(
            state = allSongsListState,
            modifier = Modifier.weight(1f).fillMaxHeight(),
        ) {
            // The key lambda returns each track's path, so a row keeps its item state when sorting
            // or filtering moves it.
            items(
                count = tracks.size,
                key = TrackKeyFunction({ _, track -> track.path }, tracks),
                contentType = TrackContentTypeFunction(tracks),
            ) { index ->
                TrackListItem(
                    items = tracks,
                    state = state,
                    searchQuery = state.searchQuery.trim(),
                    favoriteNames = favoriteNames,
                    viewModel = viewModel,
                    displayTracks = tracks,
                    compactTrackRows = compactTrackRows,
                    index = index,
                )
            }
        }
        // The side bar is drawn only with at least two letter groups; a single group has nothing
        // to jump between.
        if (letterStarts.size > 1) {
            Column(
                modifier = Modifier
                    .width(20.dp)
                    .fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                letterStarts.forEach { (letter, start) ->
                    Text(
                        text = letter.toString(),
                        modifier = Modifier.clickable { scope.launch { scrollToTrackIndex(allSongsListState, start) } },
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * A list key per row kind, so a section title and a playlist of the same name don't clash.
 */
private fun playlistRowKey(row: Any?): Any = when (row) {
    is PlaylistSection -> "section:${row.title}"
    is PlaylistSummary -> "playlist:${row.name}"
    else -> "row:$row"
}

@Composable
private fun ColumnScope.PlaylistsContent(state: AppUiState, viewModel: MainViewModel) {
    // Each section is followed by its playlists in one flat list, so sections of 2 and 1 playlists
    // give 5 rows. The row's type then picks its key, content type and rendering.
    val rows: List<Any?> = state.filteredPlaylistSections().flatMap { listOf(it) + it.playlists }
    LazyColumn(
        modifier = Modifier.weight(1f).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The search box is the first list item, so it scrolls away with the playlists and stays
        // present when no rows match.
        item(key = "search") { PlaylistSearchBoxItem(state, viewModel)(this) }
        // The empty message follows the search box only when the filtered sections yield no rows.
        if (rows.isEmpty()) {
            item(key = "empty") { PlaylistsEmptyMessageItem(state)(this) }
        }
        // Rows that are neither a section nor a playlist, null included, render nothing in the
        // when below.
        items(
            count = rows.size,
            key = PlaylistsItemKey(::playlistRowKey, rows),
            contentType = PlaylistsItemContentType(PlaylistsNullContentType, rows),
        ) { index ->
            when (val row = rows[index]) {
                is PlaylistSection -> PlaylistSectionTitleItem(row)(this)
                is PlaylistSummary -> PlaylistRow(state, viewModel, row)
            }
        }
    }
}

@Composable
private fun PlaylistRow(state: AppUiState, viewModel: MainViewModel, playlist: PlaylistSummary) {
    // The whole row is the select target, while the rename and delete buttons handle their own
    // clicks inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = PlaylistSelectAction(viewModel, playlist))
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PlaylistNameLabel(playlist.name)
        // The spacer takes the free width, pushing the management buttons to the end.
        Spacer(modifier = Modifier.weight(1f))
        // Rename and delete are offered only where the view model allows managing the playlist.
        if (state.canManagePlaylist(playlist)) {
            TextButton(onClick = PlaylistRenameAction(viewModel, playlist)) { Text("重命名") }
            TextButton(onClick = PlaylistDeleteAction(viewModel, playlist)) {
                Text("删除", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

@Composable
private fun ColumnScope.PlaylistTracksContent(
    state: AppUiState,
    viewModel: MainViewModel,
    playlist: PlaylistSummary,
    compactTrackRows: Boolean,
) {
    // The tracks here are filteredTracks as given, without the letter sorting used on All songs.
    val tracks = state.filteredTracks
    val favoriteNames = state.favoriteNames()
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = { viewModel.showPlaylistList() }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回歌单列表")
        }
        Text(
            text = playlist.name,
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium,
        )
    }
    LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
        item(key = "search") { PlaylistSearchBoxItem(state, viewModel)(this) }
        // The track items carry no key, so each is identified by its position after the search
        // item.
        items(count = tracks.size) { index ->
            PlaylistTracksItemContent(tracks, state, favoriteNames, viewModel, compactTrackRows)(this, index)
        }
    }
}
