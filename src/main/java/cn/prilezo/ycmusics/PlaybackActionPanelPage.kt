/*
 * Lists the pages of the playback action panel, each with its display label.
 */
package cn.prilezo.ycmusics

enum class PlaybackActionPanelPage(val label: String) {
    Info("信息"),
    Queue("队列"),
    LyricAdjust("歌词调整"),
}
