/*
 * Appends tracks whose lyrics match the query to the current filtered results, after a lyric cache
 * lookup. The update is skipped if a newer lyric search started or the trimmed query no longer
 * equals rawQuery.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.searchLyricsCache

import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.applySearchNowResult(rawQuery: String, requestId: Long) {
    val cacheMap = repository.searchLyricsCache(rawQuery)
    val matchedPaths = cacheMap.keys

    _uiState.update { state ->
        if (requestId != lyricSearchRequestId) return@update state
        if (state.searchQuery.trim() != rawQuery) return@update state

        val baseTracks = searchBaseTracks(state)
        val currentPaths = state.filteredTracks.map { it.path }.toSet()
        // Only tracks not already listed are added, so lyricSearchMatches covers just these extras
        // and getValue always finds their path.
        val extraTracks = baseTracks.filter { it.path in matchedPaths && it.path !in currentPaths }
        val mergedTracks = state.filteredTracks + extraTracks
        val matchedEntries = extraTracks.associate { it.path to cacheMap.getValue(it.path) }

        state.copy(
            filteredTracks = mergedTracks,
            lyricSearchMatches = matchedEntries
        )
    }
}
