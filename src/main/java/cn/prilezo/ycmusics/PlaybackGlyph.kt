/*
 * Names the five playback glyphs, from Previous through More.
 */
package cn.prilezo.ycmusics

enum class PlaybackGlyph {
    Previous,
    Play,
    Pause,
    Next,
    More,
}
