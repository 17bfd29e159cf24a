/*
 * Waits delayMs only when positive, then runs the playback prefetch.
 */
package cn.prilezo.ycmusics

import kotlinx.coroutines.delay

private suspend fun MainViewModel.schedulePlaybackPrefetch(delayMs: Long) {
    if (delayMs > 0) {
        delay(delayMs)
    }
    runPlaybackPrefetchNow()
}
