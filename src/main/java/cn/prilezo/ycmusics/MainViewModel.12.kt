package cn.prilezo.ycmusics

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.WebDavClient
import cn.prilezo.ycmusics.data.WebDavConfig
import cn.prilezo.ycmusics.data.buildTrackSearchHaystack
import cn.prilezo.ycmusics.data.displaySongTitle
import cn.prilezo.ycmusics.data.trackHaystackMatches
import cn.prilezo.ycmusics.data.webDavAuthHeader
import cn.prilezo.ycmusics.media.CoverArtStore
import cn.prilezo.ycmusics.media.EmbeddedArt
import cn.prilezo.ycmusics.media.OnlineCoverClient
import cn.prilezo.ycmusics.media.ScoredOnlineCover
import cn.prilezo.ycmusics.media.bestOnlineCover
import cn.prilezo.ycmusics.media.coverSearchTerm
import cn.prilezo.ycmusics.media.coverSidecarCandidates
import cn.prilezo.ycmusics.playback.PlaybackConnection
import cn.prilezo.ycmusics.playback.PlaybackConnectionConfig
import java.util.Locale
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var _uiState: MutableStateFlow<AppUiState>
    private lateinit var coverArtStore: CoverArtStore
    private lateinit var onlineCoverClient: OnlineCoverClient
    private var lyricSearchJob: Job? = null
    private var lyricSearchRequestId: Long = 0L
    private var searchHaystacks: Map<String, String> = emptyMap()
    private var searchHaystackTracks: List<Track>? = null
    private var trackFilterJob: Job? = null
    private var coverArtJob: Job? = null

    /** Immediately apply the search filter to the visible track list. */
    fun applySearchNow() {
        val state = _uiState.value
        val query = state.searchQuery.trim()
        val shouldFilterTracks =
            state.screen == AppScreen.AllSongs || state.showPlaylistTracks
        // A blank query, or a screen without a track list, shows the unfiltered base list and
        // clears lyric hits.
        if (query.isBlank() || !shouldFilterTracks) {
            val base = searchBaseTracks(state)
            _uiState.update {
                it.copy(
                    filteredTracks = base,
                    lyricsSearchHits = emptyMap()
                )
            }
            lyricSearchJob?.cancel()
            return
        }
        trackFilterJob?.cancel()
        lyricSearchJob?.cancel()
        trackFilterJob = viewModelScope.launch(Dispatchers.Default) {
            val current = _uiState.value
            val baseTracks = searchBaseTracks(current)
            val haystacks = ensureSearchHaystacks(current.tracks)
            val normalizedQuery = query.lowercase(Locale.ROOT)
            val filtered = baseTracks.filter { track ->
                trackHaystackMatches(
                    haystacks[track.path] ?: buildTrackSearchHaystack(track),
                    normalizedQuery
                )
            }
            // The job may have been cancelled or the query edited while filtering ran. Both are
            // checked here and again inside update, so a stale list is never published over a
            // newer one.
            if (!isActive || _uiState.value.searchQuery.trim() != query) return@launch
            _uiState.update {
                // Only publish the result if the query has not changed meanwhile.
                if (it.searchQuery.trim() == query) {
                    it.copy(
                        filteredTracks = filtered,
                        lyricsSearchHits = emptyMap()
                    )
                } else {
                    it
                }
            }
            // Each lyric search gets a fresh, increasing id, so a result can be matched to the
            // request that started it.
            lyricSearchRequestId++
            val requestId = lyricSearchRequestId
            // This is launched inside trackFilterJob, so cancelling that job also cancels the
            // lyric search.
            lyricSearchJob = launch { searchLyrics(query, requestId) }
        }
    }

    private fun searchBaseTracks(state: AppUiState): List<Track> = when {
        state.screen == AppScreen.AllSongs && !state.showPlaylistTracks -> state.tracks
        else -> {
            // With no playlist selected there is nothing to filter, so the result is empty.
            val playlist = state.selectedPlaylist ?: return emptyList()
            tracksForPlaylist(state.tracks, playlist)
        }
    }

    private fun ensureSearchHaystacks(tracks: List<Track>): Map<String, String> {
        val existing = searchHaystacks
        // The cache is keyed on list identity, not contents. A new tracks list instance rebuilds
        // it. An empty map also forces a rebuild, so an empty library rebuilds on every call.
        if (searchHaystackTracks === tracks && existing.isNotEmpty()) return existing
        val next = HashMap<String, String>(tracks.size)
        tracks.forEach { track ->
            next[track.path] = buildTrackSearchHaystack(track)
        }
        searchHaystackTracks = tracks
        searchHaystacks = next
        return next
    }

    /**
     * On success the block's return value becomes the status. On failure the status is cleared and
     * the exception message becomes the error.
     */
    private suspend fun runBusy(message: String, block: suspend () -> String) {
        _uiState.update { it.copy(isBusy = true, status = message, error = null) }
        runCatching { block() }
            .onSuccess { result -> _uiState.update { it.copy(isBusy = false, status = result, error = null) } }
            .onFailure { error ->
                _uiState.update { it.copy(isBusy = false, status = null, error = error.message) }
            }
    }

    private fun scanStatusText(count: Int, message: String): String =
        when {
            // A count of zero or more means the scan reports progress. A negative count falls back
            // to the message, then to a generic text.
            count >= 0 -> "正在扫描 WebDAV 曲库，已发现 $count 首，可能影响网络播放..."
            message.isNotBlank() -> message
            else -> "正在处理曲库索引..."
        }

    private fun updatePlaybackConnection(config: WebDavConfig) {
        // The connection config is only replaced when both credentials are present. Otherwise the
        // previous one stays in effect.
        if (config.username.isNotBlank() && config.password.isNotBlank()) {
            PlaybackConnection.setConfig(
                PlaybackConnectionConfig(
                    webDavAuthHeader(config.username, config.password),
                    config.verifySsl
                )
            )
        }
    }

    // ===== Cover art =====

    private fun loadCoverArt(track: Track?) {
        // Any probe for the previously shown track is cancelled before a new one starts.
        coverArtJob?.cancel()
        val path = track?.path.orEmpty()
        if (path.isNotBlank()) {
            val embedded = runCatching { coverArtStore.read(path) }.getOrNull()
            if (embedded != null) {
                Log.d("CoverArt", "cache hit path=$path bytes=${embedded.bytes.size}")
                _uiState.update {
                    it.copy(
                        currentArt = embedded.bytes,
                        currentArtMimeType = embedded.mimeType,
                        currentTrackPath = path
                    )
                }
                return
            }
            // Old art is cleared first so the previous track's cover is not shown while probing.
            _uiState.update {
                it.copy(
                    currentArt = null,
                    currentArtMimeType = "",
                    currentTrackPath = path
                )
            }
            // Paths already marked as having no art skip the network probe entirely.
            if (coverArtStore.hasNegativeMark(path)) {
                Log.d("CoverArt", "negative mark, skip probe path=$path")
                return
            }
            val config = _uiState.value.config
            if (!config.isComplete()) {
                Log.d("CoverArt", "config incomplete, skip probe path=$path")
                return
            }
            coverArtJob = viewModelScope.launch(Dispatchers.IO) {
                probeCoverArt(path, track, config)
            }
        } else {
            _uiState.update {
                it.copy(
                    currentArt = null,
                    currentArtMimeType = "",
                    currentTrackPath = ""
                )
            }
        }
    }

    /** Looks for a cover image file next to the track; responses under 1 KiB are ignored. */
    private suspend fun probeSidecarArt(client: WebDavClient, trackPath: String): EmbeddedArt? {
        for (candidate in coverSidecarCandidates(trackPath)) {
            if (!coroutineContext.isActive) return null
            // Only the range 0 to 2999999 is requested, capping the download size. Read failures
            // count as not found, and the next candidate is tried.
            val bytes = runCatching { client.readRange(candidate, 0L, 2999999L) }.getOrNull()
            if (bytes != null && bytes.size >= 1024) {
                Log.d("CoverArt", "sidecar found path=$candidate bytes=${bytes.size}")
                // The MIME type is always reported as image/jpeg, whatever the file holds.
                return EmbeddedArt(bytes, "image/jpeg")
            }
        }
        return null
    }

    /** Searches an online cover for the track and returns the artwork with its match score. */
    private suspend fun probeOnlineCover(track: Track?): Pair<EmbeddedArt, Double>? {
        if (!coroutineContext.isActive) return null
        if (track == null) return null
        val title = displaySongTitle(track)
        val artist = track.displayArtist.ifBlank { track.artist }.trim()
        if (coverSearchTerm(title, artist).isBlank()) return null
        // A failed search is treated as no candidates rather than an error.
        val candidates = runCatching { onlineCoverClient.search(artist, title) }.getOrDefault(emptyList())
        if (!coroutineContext.isActive) return null
        val cover: ScoredOnlineCover = bestOnlineCover(candidates, title, artist) ?: return null
        val bytes = runCatching { onlineCoverClient.fetchArtwork(cover.candidate.artworkUrl) }.getOrNull()
            ?: return null
        Log.d(
            "CoverArt",
            "online cover found hit=${cover.candidate.trackName} - ${cover.candidate.artistName} " +
                "score=${"%.2f".format(cover.score)} bytes=${bytes.size}"
        )
        // The match score is returned with the art so the caller can weigh it.
        return EmbeddedArt(bytes, "image/jpeg") to cover.score
    }

}
