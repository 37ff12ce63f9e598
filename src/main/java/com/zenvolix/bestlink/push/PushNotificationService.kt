package com.zenvolix.bestlink.push

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationManagerCompat
import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.entity.ProductType
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.module.connect.aSeries.ASeriesBleService
import com.zenvolix.bestlink.module.connect.sSeries.SSeriesBleService

/**
 * Reads the phone's notifications (once the user grants access) and forwards messages to a
 * connected A-series watch when its switch for that app is on (ASeriesDeviceSettings.socialSwitchs),
 * and to a ready S-series watch.
 */
class PushNotificationService : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val index = SOCIAL_SWITCH_INDEX[sbn.packageName] ?: return
        if (!DeviceConfigMMKV.isConnectedDeviceReady()) return
        val extras = sbn.notification.extras
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: return
        val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
        // A notification carries no phone number.
        if (DeviceConfigMMKV.getSavedProductType() == ProductType.SSeries) return SSeriesBleService.sendNotification(title, "", text, index)
        if (DeviceConfigMMKV.getSavedProductType() != ProductType.ASeries) return
        if (DeviceConfigMMKV.aSettings.socialSwitchs.getOrNull(index) != 1) return
        ASeriesBleService.appSengMessageToDevice(index, title, text)
    }

    companion object {
        /** App package -> position of its switch in socialSwitchs (0 is incoming calls, handled by the service). */
        private val SOCIAL_SWITCH_INDEX = mapOf(
            "com.android.mms" to 1, "com.google.android.apps.messaging" to 1, "com.google.android.gm" to 2,
            "com.tencent.mobileqq" to 4, "com.tencent.mm" to 5, "com.sina.weibo" to 6, "com.twitter.android" to 7,
            "com.facebook.katana" to 8, "com.facebook.orca" to 9, "com.whatsapp" to 10, "com.linkedin.android" to 11,
            "com.instagram.android" to 12, "com.skype.raider" to 13, "jp.naver.line.android" to 14, "com.snapchat.android" to 15
        )

        fun isNotificationListenerEnabled(): Boolean =
            NotificationManagerCompat.getEnabledListenerPackages(CommonApp.obtain()).contains(CommonApp.obtain<CommonApp>().packageName)

        fun openNotificationListenSettings(context: Context) =
            context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
    }
}
