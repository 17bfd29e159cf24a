package cn.prilezo.ycmusics

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.media3.session.MediaController
import cn.prilezo.ycmusics.data.PlayMode
import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.WebDavConfig
import cn.prilezo.ycmusics.data.buildWebDavUrl
import cn.prilezo.ycmusics.data.normalizeBaseUrl
import cn.prilezo.ycmusics.data.normalizeWebDavPath
import cn.prilezo.ycmusics.data.webDavAuthHeader
import cn.prilezo.ycmusics.vlcplayer.VlcAudioPlayer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private suspend fun setPlayerWindow(
        player: MediaController,
        config: WebDavConfig,
        queue: List<Track>,
        track: Track,
        positionMs: Long
    ) {
        // indexOfFirst gives -1 when the track is not in the queue, so the window then starts at
        // the head of the queue.
        val index = queue.indexOfFirst { it.path == track.path }.coerceAtLeast(0)
        val playMode = _uiState.value.playMode
        // 为当前模式构造播放窗口
        val windowQueue = when (playMode) {
            // 顺序/单曲循环：从当前项起取窗口
            PlayMode.Sequence, PlayMode.RepeatOne -> queue
                .subList(index, queue.size)
                .take(200)
            // 列表循环和随机：环绕窗口，当前项之前的曲目接在末尾
            PlayMode.RepeatAll, PlayMode.Shuffle -> {
                (queue.subList(index, queue.size) + queue.take(index))
                    .take(200)
            }
        }
        // Media items are built on Dispatchers.Default, not on the caller's thread.
        val mediaItems = withContext(Dispatchers.Default) {
            buildMediaItems(windowQueue, config)
        }
        // Start index 0 works because every window begins with the current track. A negative
        // position is clamped to 0.
        player.setMediaItems(mediaItems, 0, positionMs.coerceAtLeast(0L))
        lastPushedLyricLine = null
        applyMedia3PlaybackMode(player, playMode)
        player.prepare()
    }

    private suspend fun playWithCurrentEngine(
        player: MediaController,
        config: WebDavConfig,
        queue: List<Track>,
        track: Track,
        positionMs: Long,
        autoPlay: Boolean,
        forceVlc: Boolean = false
    ) {
        if (forceVlc || requiresVlcPlayback(track)) {
            // 播放开始日志
            DiagLogger.log(
                getApplication<Application>(),
                "Playback",
                "engine=Vlc track=${track.path} start=${positionMs} autoPlay=$autoPlay forced=$forceVlc"
            )
            // Focus is requested before Media3 is stopped, so a refusal returns with the current
            // playback untouched.
            if (!requestVlcAudioFocus()) {
                _uiState.update {
                    it.copy(
                        error = "无法获取音频焦点，暂不能播放",
                        isPlaying = false,
                        isPreparingTrack = false
                    )
                }
                return
            }
            playbackEngine = PlaybackEngine.Vlc
            // Media3 is stopped and cleared so the two engines never play at once.
            player.stop()
            player.clearMediaItems()
            val normalizedConfig = config.copy(baseUrl = normalizeBaseUrl(config.baseUrl))
            _uiState.update {
                it.copy(
                    currentTrack = track,
                    isPlaying = autoPlay,
                    isPreparingTrack = true,
                    currentPositionMs = positionMs.coerceAtLeast(0L)
                )
            }
            runCatching {
                withContext(Dispatchers.IO) {
                    vlcPlayer().play(
                        url = buildWebDavUrl(normalizedConfig.baseUrl, normalizeWebDavPath(track.path)),
                        authHeader = webDavAuthHeader(normalizedConfig.username, normalizedConfig.password),
                        username = normalizedConfig.username,
                        password = normalizedConfig.password,
                        verifySsl = normalizedConfig.verifySsl,
                        startPositionMs = positionMs.coerceAtLeast(0L),
                        playWhenReady = autoPlay
                    )
                }
            }.onFailure { error ->
                // 失败日志
                DiagLogger.log(getApplication<Application>(), "VLC", "startFailed track=${track.path} error=${error.localizedMessage ?: error.javaClass.simpleName}")
                abandonVlcAudioFocus()
                _uiState.update {
                    it.copy(
                        playbackError = "VLC 播放启动失败：${error.localizedMessage ?: error.javaClass.simpleName}",
                        isPlaying = false,
                        isPreparingTrack = false
                    )
                }
                return
            }
            syncVlcPlayer(track)
            return
        }
        // 使用 Media3 引擎
        // 播放开始日志
        DiagLogger.log(
            getApplication<Application>(),
            "Playback",
            "engine=Media3 track=${track.path} start=${positionMs} autoPlay=$autoPlay"
        )
        val previousEngine = playbackEngine
        playbackEngine = PlaybackEngine.Media3
        // Leaving VLC means stopping it, releasing its audio focus and removing its notification
        // before Media3 gets the window.
        if (previousEngine == PlaybackEngine.Vlc) {
            withContext(Dispatchers.IO) {
                vlcPlayerOrNull?.stop()
            }
            abandonVlcAudioFocus()
            VlcPlaybackNotification.cancel(getApplication<Application>())
        }
        setPlayerWindow(
            player = player,
            config = config,
            queue = queue,
            track = track,
            positionMs = positionMs
        )
        if (autoPlay) {
            player.play()
        } else {
            player.pause()
        }
    }

    private fun vlcPlayer(): VlcAudioPlayer {
        // The player is created lazily and cached, so the ended callback that calls next() is
        // attached only once.
        return vlcPlayerOrNull ?: VlcAudioPlayer(getApplication<Application>()).apply {
            setOnEnded {
                next()
            }
        }.also {
            vlcPlayerOrNull = it
        }
    }

}
