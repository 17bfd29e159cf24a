/*
 * Lists the four screens the app can show as distinct enum values.
 */
package cn.prilezo.ycmusics

enum class AppScreen {
    Settings,
    AllSongs,
    Playlists,
    SystemRecommendations,
}
