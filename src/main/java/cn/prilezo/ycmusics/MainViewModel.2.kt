package cn.prilezo.ycmusics

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.prilezo.ycmusics.data.MusicRepository
import cn.prilezo.ycmusics.data.PlaylistSummary
import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.normalizeBaseUrl
import cn.prilezo.ycmusics.playback.PlaybackCache
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = MusicRepository(application)
    private val _uiState = MutableStateFlow(AppUiState())
    private var trackByPath: Map<String, Track> = emptyMap()

    fun testConnection()
    {
        viewModelScope.launch {
            // Only this test uses the normalized URL; the stored config keeps the URL as entered.
            val cfg = _uiState.value.config.copy(baseUrl = normalizeBaseUrl(_uiState.value.config.baseUrl))
            runBusy("测试连接中...") { repository.testConnection(cfg) }
        }
    }

    /**
     * Segments that are not plain integers are dropped, so "v1.2.3" gives [1, 2, 3] but "1.2-beta"
     * gives just [1].
     */
    private fun parseVersionParts(version: String): List<Int> = version.removePrefix("v").split(".").mapNotNull { it.toIntOrNull() }

    fun checkForUpdates()
    {
        viewModelScope.launch {
            runBusy("检查更新中...") {
                val update = repository.getLatestUpdate()
                val current = parseVersionParts(BuildConfig.VERSION_NAME)
                val latest = parseVersionParts(update.version)
                val max = maxOf(current.size, latest.size)
                // Pad with zeros so "1.2" and "1.2.0" compare as equal.
                val paddedCurrent = current + List(max - current.size) { 0 }
                val paddedLatest = latest + List(max - latest.size) { 0 }
                // Compare the first differing segment only. Example: current "v1.2" gives [1, 2,
                // 0] and latest "1.10.0" gives [1, 10, 0]; 10 > 2, so it is newer. Equal versions
                // have no differing pair and count as not newer.
                val newer = paddedLatest.zip(paddedCurrent).firstOrNull { (n, c) -> n != c }?.let { it.first > it.second } ?: false
                _uiState.update {
                    it.copy(
                        updateInfo = if (newer) update else null,
                        status = if (newer) "发现新版本 ${update.version}" else "当前已是最新版本 ${BuildConfig.VERSION_NAME}"
                    )
                }
                null
            }
        }

    }

    fun dismissUpdateDialog()
    {
        _uiState.update { it.copy(updateInfo = null) }
    }

    fun openUpdateDownload()
    {
        // Does nothing when no update is pending.
        val update = _uiState.value.updateInfo ?: return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(update.apkUrl)).apply {
            // Starting an activity from the application context rather than an Activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        getApplication<Application>().startActivity(intent)
    }

    fun shareDiagnosticLog()
    {
        val intent = DiagLogger.shareCurrent(getApplication<Application>()) ?: return
        // The chooser is also started from the application context, so it needs
        // FLAG_ACTIVITY_NEW_TASK too.
        getApplication<Application>().startActivity(Intent.createChooser(intent, "分享诊断日志").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun clearDiagnosticLogs()
    {
        DiagLogger.clear(getApplication<Application>())
        _uiState.update { it.copy(status = "诊断日志已清理") }
    }

    fun setPlaybackCacheMaxBytes(value: Long)
    {
        viewModelScope.launch {
            // The limit is persisted first, then applied to the running cache.
            repository.savePlaybackCacheMaxBytes(value)
            PlaybackCache.setMaxBytes(value)
            _uiState.update { it.copy(maxCacheBytes = value, status = "缓存大小已保存，重启播放服务后完全生效") }
        }
    }

    fun setLoudnessNormalization(enabled: Boolean)
    {
        viewModelScope.launch {
            repository.saveLoudnessNormalization(enabled)
            _uiState.update {
                it.copy(
                    loudnessNormalization = enabled,
                    status = if (enabled) "已开启音量均衡" else "已关闭音量均衡"
                )
            }
        }
    }

    fun loadLibrary()
    {
        viewModelScope.launch {
            // Unlike testConnection, the base URL is used as stored, without normalizing.
            val cfg = _uiState.value.config
            runBusy("加载曲库中...") { repository.loadLibrary(cfg) }
        }
    }

    private fun loadCachedLibrary()
    {
        viewModelScope.launch {
            runCatching { repository.loadCachedLibrary() }
                .onSuccess { result ->
                    _uiState.update { state ->
                        trackByPath = result.tracks.associateBy { it.path }
                        // Without saved playlists, "all songs" lists every track path
                        val allPaths = result.playlists.all.ifEmpty { result.tracks.map { it.path } }
                        state.copy(
                            tracks = result.tracks,
                            playlists = result.playlists,
                            currentPlaylist = PlaylistSummary("所有歌曲", allPaths),
                            librarySource = result.source
                        )
                    }
                    // These steps run only after the loaded tracks are in state.
                    applySearchNow()
                    refreshCachedTrackMarks()
                    restorePlaybackIfNeeded()
                }
                .onFailure { e ->
                    _uiState.update { it.copy(errorMessage = e.message ?: "本地曲库缓存加载失败") }
                }
        }
    }
}
