package cn.prilezo.ycmusics

import kotlinx.coroutines.flow.update

/**
 * Only loudnessNormalization in UI state changes; nothing is persisted here.
 */
internal fun MainViewModel.applyLoudnessNormalization(enabled: Boolean) = _uiState.update { it.copy(loudnessNormalization = enabled) }
