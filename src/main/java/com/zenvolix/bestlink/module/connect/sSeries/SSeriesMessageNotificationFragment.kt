package com.zenvolix.bestlink.module.connect.sSeries

import android.view.View
import androidx.core.view.isVisible
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.push.PushNotificationService

/**
 * Notifications reach the watch only while the app may read them; the row leads to the system
 * screen that grants it and hides once access is on.
 */
class SSeriesMessageNotificationFragment : CommonFragment() {

    override fun setViewLayout(): Int = R.layout.fragment_s_series_message_notification

    override fun initialize() {
        setAppBarTitle(R.string.message_notification)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener { supportActivity.onBackPressed() }
        requireView().findViewById<View>(R.id.openNotificationListener).setOnClickListener {
            PushNotificationService.openNotificationListenSettings(supportActivity)
        }
    }

    override fun onResume() {
        super.onResume()
        view?.findViewById<View>(R.id.openSystemSettingLayout)?.isVisible = !PushNotificationService.isNotificationListenerEnabled()
    }
}
