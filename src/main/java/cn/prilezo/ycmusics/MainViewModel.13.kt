package cn.prilezo.ycmusics

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.WebDavClient
import cn.prilezo.ycmusics.data.WebDavConfig
import cn.prilezo.ycmusics.data.displaySongTitle
import cn.prilezo.ycmusics.data.normalizeBaseUrl
import cn.prilezo.ycmusics.media.CoverArtStore
import cn.prilezo.ycmusics.media.EmbeddedArt
import cn.prilezo.ycmusics.media.OnlineCoverClient
import cn.prilezo.ycmusics.media.bestOnlineCover
import cn.prilezo.ycmusics.media.coverSidecarWritePath
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(AppUiState())

    // Cover art related fields
    private lateinit var coverArtStore: CoverArtStore
    private lateinit var onlineCoverClient: OnlineCoverClient
    private var coverArtJob: Job? = null

    private suspend fun autoSaveOnlineCoverSidecar(
        client: WebDavClient,
        trackPath: String,
        art: EmbeddedArt,
    ) {
        // Failures are only logged and never reach the UI.
        runCatching {
            client.writeBytes(coverSidecarWritePath(trackPath), art.imageBytes, art.mimeType)
        }.onSuccess {
            Log.d("CoverArt", "online cover auto-saved path=$trackPath bytes=${art.imageBytes.size}")
        }.onFailure { error ->
            Log.d("CoverArt", "online cover auto-save failed path=$trackPath error=${error.message}")
        }
    }

    private fun applyCoverArt(
        trackPath: String,
        art: EmbeddedArt,
    ) {
        // The cache is written even when the track is no longer current, so the art shows when the
        // track comes back.
        coverArtStore.writeArt(trackPath, art)
        var changed = false
        _uiState.update { state ->
            if (state.currentTrack?.path == trackPath) {
                // The flag reflects the lambda's last run, so it is set only if the accepted state
                // matched this track. Now-playing artwork is pushed only if the user has not moved
                // to another track meanwhile.
                changed = true
                state.copy(currentArtworkBytes = art.imageBytes, currentArtworkMimeType = art.mimeType, currentArtworkSourcePath = trackPath)
            } else {
                state
            }
        }
        if (changed) {
            pushNowPlayingArtwork(art)
        }
    }

    fun setCoverArtFromImage(uri: Uri) {
        // The track is captured now, and the result is stored under this path even if playback
        // moves on.
        val track = _uiState.value.currentTrack ?: return
        val config = _uiState.value.config
        if (!config.isComplete()) {
            _uiState.update { it.copy(infoMessage = "WebDAV 未配置，无法保存封面") }
            return
        }
        // Save and search share one job slot, so starting either cancels whichever cover operation
        // is running.
        coverArtJob?.cancel()
        coverArtJob =
            viewModelScope.launch(Dispatchers.IO) {
                _uiState.update { it.copy(infoMessage = "正在保存封面...") }
                val result =
                    runCatching {
                        val bytes =
                            getApplication<Application>().contentResolver.openInputStream(uri)?.use { it.readBytes() }
                                ?: error("无法读取图片")
                        val jpeg = compressImageToJpeg(bytes, 800) ?: error("图片无法解码")
                        val normalized = config.copy(baseUrl = normalizeBaseUrl(config.baseUrl))
                        val client = WebDavClient(normalized)
                        client.writeBytes(coverSidecarWritePath(track.path), jpeg, "image/jpeg")
                        jpeg
                    }
                result.onSuccess { jpeg ->
                    Log.d("CoverArt", "cover saved path=${track.path} bytes=${jpeg.size}")
                    applyCoverArt(track.path, EmbeddedArt(jpeg, "image/jpeg"))
                    _uiState.update { it.copy(infoMessage = "封面已保存") }
                }.onFailure { error ->
                    Log.d("CoverArt", "cover save failed path=${track.path} reason=${error.message}")
                    _uiState.update { it.copy(infoMessage = "封面保存失败：${error.message ?: "网络错误"}") }
                }
            }
    }

    fun searchOnlineCoverForCurrentTrack() {
        val track = _uiState.value.currentTrack ?: return
        coverArtJob?.cancel()
        coverArtJob =
            viewModelScope.launch(Dispatchers.IO) {
                _uiState.update { it.copy(loadingCover = true) }
                val title = displaySongTitle(track)
                // Prefers displayArtist and falls back to artist when it is blank.
                val artist = (track.displayArtist.takeIf { it.isNotBlank() } ?: track.artist).trim()
                val result =
                    runCatching {
                        // No match or a failed download yields null, the same as an exception, and
                        // ends in the "not found" message.
                        val candidate = bestOnlineCover(onlineCoverClient.search(artist, title), title, artist) ?: return@runCatching null
                        val imageBytes = onlineCoverClient.fetchArtwork(candidate.candidate.artworkUrl) ?: return@runCatching null
                        Triple(imageBytes, candidate.candidate.trackName, candidate.candidate.artistName)
                    }.getOrNull()
                // A newer save or search cancels this job. runCatching also swallows the
                // cancellation, so without this check a stale job would clear loadingCover or
                // report "not found" over the newer request's state.
                if (isActive) {
                    _uiState.update { state ->
                        if (result != null) {
                            val (imageBytes, remoteTitle, remoteArtist) = result
                            state.copy(
                                pendingCoverBytes = imageBytes,
                                pendingCoverLabel = "iTunes: $remoteTitle - $remoteArtist",
                                pendingCoverSourcePath = track.path,
                                loadingCover = false,
                            )
                        } else {
                            state.copy(loadingCover = false, infoMessage = "在线没有找到匹配的封面")
                        }
                    }
                }
            }
    }
}
