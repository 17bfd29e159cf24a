/*
 * Hosts the whole UI. It collects the view model's state and hands it, the orientation and a
 * remembered list state to AppContent, inside the app theme and a Scaffold.
 */
package cn.prilezo.ycmusics

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.prilezo.ycmusics.ui.theme.YcmusicsTheme

class MainActivity : ComponentActivity() {
    /**
     * viewModels() scopes the view model to the activity, so it and its state outlive a rotation.
     */
    private val viewModel: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // collectAsStateWithLifecycle collects only while the activity is at least started.
            val state by viewModel.uiState.collectAsStateWithLifecycle()
            val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
            val allSongsListState = rememberLazyListState()
            YcmusicsTheme {
                Scaffold { padding ->
                    AppContent(padding, state, viewModel, isLandscape, allSongsListState)
                }
            }
        }
    }
}
