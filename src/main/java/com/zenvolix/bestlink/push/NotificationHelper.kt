/*
 * Wraps the platform notification manager. It creates the high-importance "high" channel on
 * Android 8.0 and later, reports whether the app may show notifications, clears them all, and
 * posts high-priority messages that open a given intent.
 */
package com.zenvolix.bestlink.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonApp

object NotificationHelper {

    /** The channel push messages are shown on. */
    fun initAppNotificationChannel() {
        // Channels exist only from API 26, so older systems skip this; there the builder ignores
        // the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val app = CommonApp.obtain<CommonApp>()
        app.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel("high", app.getString(R.string.notification_channel_high), NotificationManager.IMPORTANCE_HIGH)
        )
    }

    /**
     * Reflects the app-level switch in system settings, not the state of any single channel.
     */
    fun isNotificationEnable(): Boolean = NotificationManagerCompat.from(CommonApp.obtain()).areNotificationsEnabled()

    fun cancelAll() = NotificationManagerCompat.from(CommonApp.obtain()).cancelAll()

    /** Shows a message that opens [pi] when tapped; a newer message of the same push type replaces the older one. */
    fun showNotification(context: Context, title: String, content: String, pushType: Int, pi: PendingIntent, channelId: String) {
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // pushType is used as the notification id. setAutoCancel above removes the entry once the
        // user taps it.
        NotificationManagerCompat.from(context).notify(pushType, notification)
    }
}
