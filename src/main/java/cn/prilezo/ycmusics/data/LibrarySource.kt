package cn.prilezo.ycmusics.data

/**
 * Where the shown library came from: nothing yet, the server's track_list.json, or a folder scan.
 */
enum class LibrarySource {
    None,
    RemoteTrackList,
    WebDavScan,
}
