package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.Track

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 从 [Flow]<[AppUiState]> 派生出仅发射当前曲目（[Track]?）的 Flow。
 *
 * 每次 UI 状态变化时提取 [AppUiState.currentTrack] 并向下游发射。
 *
 * @param source 上游 UI 状态 Flow
 */
internal class CurrentTrackFlow(private val source: Flow<AppUiState>) : Flow<Track?> {
    /**
     * Each collect starts its own collection of source; equal consecutive tracks are not filtered
     * out.
     */
    override suspend fun collect(collector: FlowCollector<Track?>) {
        source.collect(CurrentTrackCollector(collector))
    }
}
