/*
 * Names the two playback engines, Media3 and VLC.
 */
package cn.prilezo.ycmusics

enum class PlaybackEngine {
    Media3,
    Vlc,
}
