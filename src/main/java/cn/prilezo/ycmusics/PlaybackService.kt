/*
 * Hosts the media session around one ExoPlayer that loads through PlaybackCache's data source, and
 * keeps a LoudnessEnhancer on the player's audio session. The enhancer is rebuilt through
 * applyLoudnessEnhancer on the main thread both when the session id changes and when the
 * normalization setting emits. onDestroy stops the settings collection before freeing the
 * enhancer, the player and the session.
 */
package cn.prilezo.ycmusics

import android.media.audiofx.LoudnessEnhancer
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import cn.prilezo.ycmusics.data.SettingsStore
import cn.prilezo.ycmusics.playback.PlaybackCache
import cn.prilezo.ycmusics.playback.PlaybackCallFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class PlaybackService : MediaSessionService() {
    private var mediaSession: MediaSession? = null
    private var loudnessEnhancer: LoudnessEnhancer? = null
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var loudnessNormalizationEnabled = true

    override fun onCreate() {
        super.onCreate()
        val dataSourceFactory = PlaybackCache.dataSourceFactory(
            context = this,
            upstreamFactory = PlaybackCallFactory()
        )
        // Buffers 30 to 180 seconds ahead, and starts or resumes after a rebuffer once 250 ms is
        // loaded.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                30_000,
                180_000,
                250,
                250
            )
            .build()

        val player = ExoPlayer.Builder(this)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(this).setDataSourceFactory(dataSourceFactory)
            )
            .build()
        // The true argument makes the player handle audio focus itself.
        player.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(),
            true
        )
        player.setHandleAudioBecomingNoisy(true)
        // Seeks land on the exact requested position instead of a nearby sync point.
        player.setSeekParameters(SeekParameters.EXACT)
        player.addListener(object : Player.Listener {
            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                applyLoudnessEnhancer(audioSessionId)
            }
        })

        mediaSession = MediaSession.Builder(this, player).build()
        serviceScope.launch {
            // Each emitted value reapplies the enhancer to the current session, so toggling the
            // setting takes effect without a session change.
            SettingsStore(this@PlaybackService).loudnessNormalization.collectLatest { enabled ->
                loudnessNormalizationEnabled = enabled
                applyLoudnessEnhancer(player.audioSessionId)
            }
        }
    }

    /**
     * Releases any previous enhancer first so at most one is attached, and leaves none when
     * normalization is disabled or the id is unset. If construction throws, runCatching leaves
     * playback running without gain.
     */
    private fun applyLoudnessEnhancer(audioSessionId: Int) {
        loudnessEnhancer?.release()
        loudnessEnhancer = null
        if (!loudnessNormalizationEnabled || audioSessionId == C.AUDIO_SESSION_ID_UNSET) return
        loudnessEnhancer = runCatching {
            LoudnessEnhancer(audioSessionId).apply {
                setTargetGain(LOUDNESS_TARGET_GAIN_MB)
                setEnabled(true)
            }
        }.getOrNull()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        // Cancelling first keeps the settings collector from creating an enhancer after the
        // release below.
        serviceScope.cancel()
        loudnessEnhancer?.release()
        loudnessEnhancer = null
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }

    private companion object {
        /**
         * The value is in millibels, so 600 is a 6 dB target gain.
         */
        const val LOUDNESS_TARGET_GAIN_MB = 600
    }
}
