/*
 * Playback order modes; the repository exposes the stored choice as a flow.
 */
package cn.prilezo.ycmusics.data

enum class PlayMode {
    Sequence,
    RepeatAll,
    Shuffle,
    RepeatOne,
}
