/*
 * Stores the app's WebDAV settings, playback resume state and player options in one Preferences
 * DataStore and exposes them as flows. Each read flow maps the same store data and fills in a
 * default for any missing key. Every read flow except playbackState drops repeated equal values.
 * Each save function is a suspend edit that writes its keys in one transaction, so readers see
 * them change together.
 */
package cn.prilezo.ycmusics.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * One preferences file for the whole app; the delegate keeps a single store per process.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class SettingsStore(private val context: Context) {
    // These key names are what is stored on disk. Renaming one leaves the earlier value unread,
    // and the matching flow then falls back to its default.
    private object Keys {
        val baseUrl = stringPreferencesKey("webdav_base_url")
        val username = stringPreferencesKey("webdav_username")
        val password = stringPreferencesKey("webdav_password")
        val verifySsl = booleanPreferencesKey("webdav_verify_ssl")
        val lastTrackName = stringPreferencesKey("last_track_name")
        val lastPositionMs = longPreferencesKey("last_position_ms")
        val playMode = stringPreferencesKey("play_mode")
        val lastScreen = stringPreferencesKey("last_screen")
        val lastPlaylist = stringPreferencesKey("last_playlist")
        val playerExpanded = booleanPreferencesKey("player_expanded")
        val playbackCacheMaxBytes = longPreferencesKey("playback_cache_max_bytes")
        val loudnessNormalization = booleanPreferencesKey("loudness_normalization")
    }

    // Missing strings read as empty and SSL verification defaults to on. Repeats are dropped only
    // when the new WebDavConfig equals the previous one.
    val webDavConfig: Flow<WebDavConfig> = context.dataStore.data.map { preferences ->
        WebDavConfig(
            baseUrl = preferences[Keys.baseUrl].orEmpty(),
            username = preferences[Keys.username].orEmpty(),
            password = preferences[Keys.password].orEmpty(),
            verifySsl = preferences[Keys.verifySsl] ?: true
        )
    }.distinctUntilChanged()

    // This flow has no deduplication, so a write to any key, even an unrelated one such as the
    // cache size, makes it emit again.
    val playbackState: Flow<SavedPlaybackState> = context.dataStore.data.map { preferences ->
        SavedPlaybackState(
            trackPath = preferences[Keys.lastTrackName].orEmpty(),
            positionMs = preferences[Keys.lastPositionMs] ?: 0L,
            playMode = runCatching {
                // A stored name that matches no PlayMode constant makes valueOf throw. runCatching
                // turns that into Sequence instead of failing the flow.
                PlayMode.valueOf(preferences[Keys.playMode] ?: PlayMode.Sequence.name)
            }.getOrDefault(PlayMode.Sequence),
            screenName = preferences[Keys.lastScreen].orEmpty(),
            playlistName = preferences[Keys.lastPlaylist].orEmpty(),
            playerExpanded = preferences[Keys.playerExpanded] ?: false
        )
    }

    // This uses the same decoding as playbackState but is deduplicated, so collectors see only
    // actual mode changes.
    val playMode: Flow<PlayMode> = context.dataStore.data.map { preferences ->
        runCatching {
            PlayMode.valueOf(preferences[Keys.playMode] ?: PlayMode.Sequence.name)
        }.getOrDefault(PlayMode.Sequence)
    }.distinctUntilChanged()

    // Defaults to 5 GiB when nothing is stored.
    val playbackCacheMaxBytes: Flow<Long> = context.dataStore.data.map { preferences ->
        preferences[Keys.playbackCacheMaxBytes] ?: 5368709120L
    }.distinctUntilChanged()

    // Normalization stays enabled unless false has been stored explicitly.
    val loudnessNormalization: Flow<Boolean> = context.dataStore.data.map { preferences ->
        preferences[Keys.loudnessNormalization] ?: true
    }.distinctUntilChanged()

    suspend fun saveWebDavConfig(config: WebDavConfig) {
        context.dataStore.edit { preferences ->
            preferences[Keys.baseUrl] = config.baseUrl.normalizeBaseUrl()
            preferences[Keys.username] = config.username.trim()
            preferences[Keys.password] = config.password
            preferences[Keys.verifySsl] = config.verifySsl
        }
    }

    suspend fun savePlaybackState(state: SavedPlaybackState) {
        // All six fields are written in one edit, so a reader never sees a new track paired with
        // an old position.
        context.dataStore.edit { preferences ->
            preferences[Keys.lastTrackName] = state.trackPath
            preferences[Keys.lastPositionMs] = state.positionMs
            preferences[Keys.playMode] = state.playMode.name
            preferences[Keys.lastScreen] = state.screenName
            preferences[Keys.lastPlaylist] = state.playlistName
            preferences[Keys.playerExpanded] = state.playerExpanded
        }
    }

    suspend fun savePlaybackCacheMaxBytes(value: Long) {
        // Out-of-range values are clamped rather than rejected. For example, a 100 MiB request is
        // stored as 536870912 and a 30 GiB request as 21474836480. The 5 GiB read default already
        // lies inside this range.
        context.dataStore.edit { preferences ->
            // Clamped to the range 512 MiB .. 20 GiB.
            preferences[Keys.playbackCacheMaxBytes] = value.coerceIn(
                536870912L,
                21474836480L
            )
        }
    }

    suspend fun saveLoudnessNormalization(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[Keys.loudnessNormalization] = enabled
        }
    }
}
