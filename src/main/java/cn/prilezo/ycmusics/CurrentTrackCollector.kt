/*
 * Forwards only the current track from each UI state to a wrapped collector, as CurrentTrackFlow
 * uses it.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.Track

import kotlinx.coroutines.flow.FlowCollector

/** 当前曲目 Flow 收集器，从 UI 状态中提取当前播放曲目并转发给下游收集者。 */
internal class CurrentTrackCollector(private val collector: FlowCollector<Track?>) : FlowCollector<AppUiState> {
    override suspend fun emit(value: AppUiState) = collector.emit(value.currentTrack)
}
