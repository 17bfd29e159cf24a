/*
 * Forwards a play-mode change to the view model's setPlayMode unchanged.
 */
package cn.prilezo.ycmusics

import cn.prilezo.ycmusics.data.PlayMode

internal fun MainViewModel.applyPlayMode(mode: PlayMode) = setPlayMode(mode)
