/*
 * Finds cover art for one track and hands it to the view model, trying embedded tags first, then a
 * sidecar image, then an online lookup. The probe reads byte ranges of the remote file through a
 * reader that turns every read error into null. NoArt and Unsupported results both fall through
 * the same sidecar-then-online chain. A Failed probe only logs, applies no art and writes no
 * negative mark.
 */
package cn.prilezo.ycmusics

import android.util.Log

import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.WebDavClient
import cn.prilezo.ycmusics.data.WebDavConfig
import cn.prilezo.ycmusics.data.normalizeBaseUrl
import cn.prilezo.ycmusics.media.ByteRangeReader
import cn.prilezo.ycmusics.media.CoverArtProbe
import cn.prilezo.ycmusics.media.CoverProbeResult

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

suspend fun loadCoverArt(viewModel: MainViewModel, path: String, track: Track?, config: WebDavConfig) {
    Log.d("CoverArt", "probe start path=$path sizeBytes=${track?.sizeBytes}")
    val client = WebDavClient(config.copy(baseUrl = normalizeBaseUrl(config.baseUrl)))
    // Because exceptions are swallowed here, a failed range read reaches CoverArtProbe as null
    // instead of throwing out of loadCoverArt.
    val reader = object : ByteRangeReader {
        override suspend fun read(from: Long, to: Long): ByteArray? = runCatching {
            client.readRange(path, from, to)
        }.getOrNull()
    }
    // When track is null, the probe is given no file size.
    when (val result = CoverArtProbe(reader, track?.sizeBytes).probe()) {
        is CoverProbeResult.Found -> {
            Log.d("CoverArt", "cover found path=$path mime=${result.art.mimeType} bytes=${result.art.imageBytes.size}")
            viewModel.applyCoverArt(path, result.art)
        }
        is CoverProbeResult.NoArt -> {
            Log.d("CoverArt", "no embedded cover path=$path, try sidecar")
            val sidecar = viewModel.probeSidecarArt(client, path)
            if (sidecar != null) {
                viewModel.applyCoverArt(path, sidecar)
            } else {
                val online = viewModel.probeOnlineCover(track)
                if (online == null) {
                    // Records that no cover was found anywhere for this path; a probe cancelled
                    // for another track found nothing and leaves no mark.
                    coroutineContext.ensureActive()
                    viewModel.coverArtStore.writeNegative(path)
                } else {
                    val (art, confidence) = online
                    // High-confidence online matches are also saved next to the track
                    if (confidence >= 0.95) {
                        viewModel.autoSaveOnlineCoverSidecar(client, path, art)
                    }
                    viewModel.applyCoverArt(path, art)
                }
            }
        }
        is CoverProbeResult.Unsupported -> {
            Log.d("CoverArt", "unsupported path=$path reason=${result.reason}, try sidecar")
            val sidecar = viewModel.probeSidecarArt(client, path)
            if (sidecar != null) {
                viewModel.applyCoverArt(path, sidecar)
            } else {
                val online = viewModel.probeOnlineCover(track)
                if (online == null) {
                    // When the reason is range_unavailable and nothing was found, no negative mark
                    // is written for this path. Every other unsupported reason is recorded like
                    // the NoArt case.
                    if (result.reason != "range_unavailable") {
                        // This is the same cancellation check as above, so a probe cancelled for
                        // another track leaves no negative mark.
                        coroutineContext.ensureActive()
                        viewModel.coverArtStore.writeNegative(path)
                    }
                } else {
                    val (art, confidence) = online
                    if (confidence >= 0.95) {
                        viewModel.autoSaveOnlineCoverSidecar(client, path, art)
                    }
                    viewModel.applyCoverArt(path, art)
                }
            }
        }
        is CoverProbeResult.Failed -> {
            // The path is left with no recorded result, unlike the NoArt case.
            Log.d("CoverArt", "probe failed path=$path reason=${result.reason}")
        }
    }
}
