/*
 * Posts and removes one media-style notification for tracks decoded by VLC. show rebuilds it on
 * every call and posts it under the same id, so each call replaces the last, while cancel removes
 * it. The previous, play/pause and next buttons broadcast PlaybackActionBus actions to
 * PlaybackActionReceiver, and tapping the body reopens MainActivity.
 */
package cn.prilezo.ycmusics

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import cn.prilezo.ycmusics.data.Track
import cn.prilezo.ycmusics.data.displaySongTitle

object VlcPlaybackNotification {
    private const val CHANNEL_ID = "vlc_playback"
    private const val CHANNEL_NAME = "播放控制"
    private const val NOTIFICATION_ID = 2001

    fun show(
        context: Context,
        track: Track,
        isPlaying: Boolean,
        positionMs: Long,
        durationMs: Long
    ) {
        val appContext = context.applicationContext
        val manager = appContext.getSystemService(NotificationManager::class.java)!!
        // Runs before posting so the channel exists on Android O and later, where a notification
        // needs one.
        ensureChannel(manager)
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(appContext, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(appContext)
        }
        // Both branches send the same toggle broadcast, and only the icon and label follow
        // isPlaying.
        val playPauseAction = if (isPlaying) {
            Notification.Action.Builder(
                R.drawable.ic_pause,
                "暂停",
                actionIntent(appContext, PlaybackActionBus.ACTION_PLAY_PAUSE, 2)
            ).build()
        } else {
            Notification.Action.Builder(
                R.drawable.ic_play,
                "播放",
                actionIntent(appContext, PlaybackActionBus.ACTION_PLAY_PAUSE, 2)
            ).build()
        }
        // The notification is ongoing only while playing, so a paused one can be swiped away.
        // Progress is passed as Int milliseconds and becomes indeterminate when the duration is
        // zero or less. Compact view indices 0, 1 and 2 point at the actions in the order they are
        // added: previous, play/pause, next.
        val notification = builder
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(track.displaySongTitle())
            .setContentText("VLC 解码播放")
            .setContentIntent(contentIntent(appContext))
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setOngoing(isPlaying)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setProgress(
                durationMs.coerceAtLeast(0L).toInt(),
                positionMs.coerceAtLeast(0L).toInt(),
                durationMs <= 0L
            )
            .addAction(
                R.drawable.ic_skip_previous,
                "上一首",
                actionIntent(appContext, PlaybackActionBus.ACTION_PREVIOUS, 1)
            )
            .addAction(playPauseAction)
            .addAction(
                R.drawable.ic_skip_next,
                "下一首",
                actionIntent(appContext, PlaybackActionBus.ACTION_NEXT, 3)
            )
            .setStyle(Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2))
            .build()
        manager.notify(NOTIFICATION_ID, notification)
    }

    fun cancel(context: Context) {
        // Removing a notification that is not shown does nothing.
        context.applicationContext.getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
    }

    private fun ensureChannel(manager: NotificationManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // The channel is created once, and later calls return here.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        // Low importance posts without sound.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        )
    }

    private fun actionIntent(context: Context, action: String, requestCode: Int): PendingIntent {
        // Each button pairs its own action with its own request code, so the three PendingIntents
        // stay separate. FLAG_IMMUTABLE stops the holder from filling in the intent.
        val intent = Intent(context, PlaybackActionReceiver::class.java).setAction(action)
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun contentIntent(context: Context): PendingIntent {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new copy.
        val intent = Intent(context, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
