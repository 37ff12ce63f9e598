package com.zenvolix.bestlink.module.connect.sSeries

import android.content.Context
import android.content.Intent
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.module.connect.BaseService
import com.jstudio.jkit.ToastKit
import java.util.Calendar
import java.util.Locale

/**
 * Hosts the S-series settings screens. Its fragments keep times in their labels as "HH:mm" and
 * read them back with the helpers below.
 */
class SSeriesDeviceSettingsActivity : CommonActivity() {

    override fun setViewLayout(): Int = R.layout.activity_fragment_container

    override fun initialize() {
        loadRootFragment(R.id.fragmentContainer, SSeriesDeviceSettingsFragment())
    }

    override fun bindEvent() {
        // As on the A and G screens: any state other than connected (139) closes the settings.
        BaseService.liveConnectingDeviceState.observe(this) {
            if (it != 139) {
                if (!isFinishing) finish()
                ToastKit.show(R.string.device_disconnected)
            }
        }
    }

    /** 7 and 5 give "07:05". */
    fun getTime(hour: Int, minute: Int): String = String.format(Locale.ROOT, "%02d:%02d", hour, minute)

    fun getHourByTime(time: String): Int = time.substringBefore(':').trim().toInt()

    fun getMinuteByTime(time: String): Int = time.substringAfter(':').trim().toInt()

    /** Today at the label's hour and minute. */
    fun getTimeInMillis(time: String): Long = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, getHourByTime(time))
        set(Calendar.MINUTE, getMinuteByTime(time))
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    companion object {
        fun goSetting(context: Context) {
            context.startActivity(Intent(context, SSeriesDeviceSettingsActivity::class.java))
        }
    }
}
