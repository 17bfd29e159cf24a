/*
 * Exposes cover-art loading for a track by delegating to loadCoverArt.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.Track

internal fun MainViewModel.loadCoverArtFor(track: Track) = loadCoverArt(track)
