/*
 * Saves a user-confirmed online cover as a JPEG sidecar next to the track on the WebDAV server,
 * then shows it. Any exception from the write is caught by runCatching and becomes a status
 * message. The cover is applied to the track only after the write succeeds.
 */
package cn.prilezo.ycmusics

import android.util.Log

import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.WebDavClient
import cn.prilezo.ycmusics.data.WebDavConfig
import cn.prilezo.ycmusics.data.normalizeBaseUrl
import cn.prilezo.ycmusics.media.EmbeddedArt
import cn.prilezo.ycmusics.media.coverSidecarWritePath

import kotlinx.coroutines.flow.update

suspend fun confirmOnlineCoverSave(config: WebDavConfig, track: Track, bytes: ByteArray, viewModel: MainViewModel) {
    runCatching {
        // The normalized base URL goes into a copy, so the caller's config is left unchanged.
        val client = WebDavClient(config.copy(baseUrl = normalizeBaseUrl(config.baseUrl)))
        val coverPath = coverSidecarWritePath(track.path)
        client.writeBytes(coverPath, bytes, "image/jpeg")
    }.onSuccess {
        Log.d("CoverArt", "online cover saved path=${track.path} bytes=${bytes.size}")
        viewModel.applyCoverArt(track.path, EmbeddedArt(bytes, "image/jpeg"))
        // Also clears the pending online cover candidate and its query fields
        viewModel._uiState.update {
            it.copy(
                statusMessage = "封面已保存到曲库",
                onlineCoverPreviewBytes = null,
                onlineCoverPreviewSource = "",
                onlineCoverPreviewTrackPath = "",
            )
        }
    }.onFailure {
        // When the exception has no message, a fixed network-error text is shown instead.
        viewModel._uiState.update { state -> state.copy(statusMessage = "封面保存失败：${it.message ?: "网络错误"}") }
    }
}
