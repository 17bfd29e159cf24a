/*
 * Binds one single-line text field to the shared search query in AppUiState. Every edit goes to
 * viewModel.setSearchQuery, and the field shows whatever the state holds. The placeholder tells
 * what the query will search, and a clear button appears only while the query is not empty.
 */
package cn.prilezo.ycmusics

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The one search field: it edits the shared query, which filters tracks on a track list and
 * playlists by name on a playlist list.
 */
@Composable
fun PlaylistSearchBox(state: AppUiState, viewModel: MainViewModel, modifier: Modifier = Modifier) {
    // Tracks are searched on the all-songs screen or while a playlist's tracks are open.
    // Everywhere else the query matches playlist names.
    val searchesTracks = state.screen == AppScreen.AllSongs || state.showPlaylistTracks
    OutlinedTextField(
        value = state.searchQuery,
        onValueChange = { viewModel.setSearchQuery(it) },
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        placeholder = { Text(if (searchesTracks) "搜索歌名、路径或歌词" else "搜索歌单") },
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        trailingIcon = {
            if (state.searchQuery.isNotEmpty()) {
                // Clearing sets the query to the empty string, which also hides this button.
                IconButton(onClick = { viewModel.setSearchQuery("") }) {
                    Icon(Icons.Filled.Clear, contentDescription = "清空搜索")
                }
            }
        },
        singleLine = true,
    )
}
