/*
 * Shows on/off switches for three device alerts and keeps each switch, the stored device settings
 * and the watch in step. doExtra fills the switches from the stored settings. A toggle from the
 * adapter goes to toggleChanged, which writes the new flag back to DeviceConfigMMKV.aSettings and
 * then sends the matching command through ASeriesBleService.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.ASeriesDeviceSettings
import com.zenvolix.bestlink.entity.AlertSwitchConfig
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.module.connect.AlertReminderAdapter
import com.zenvolix.bestlink.tools.addPaddingItemDecoration

class ASeriesAlertSettingFragment : CommonFragment() {
  /**
   * The position of each entry is fixed: doExtra writes index 0 from the heart-rate flag, 1 from
   * the temperature flag and 2 from the anti-lost flag, so reordering this list needs the same
   * change there.
   */
  private val alertList =
      mutableListOf(
          AlertSwitchConfig(R.string.hr_alert, false),
          AlertSwitchConfig(R.string.temperature_alert, false),
          AlertSwitchConfig(R.string.anti_lost_reminder, false),
      )
  private lateinit var adapter: AlertReminderAdapter

  override fun initialize() {
    setAppBarTitle(R.string.alert_reminder)
    adapter = AlertReminderAdapter(supportActivity as Context, alertList)
    requireView().findViewById<RecyclerView>(R.id.alertRecyclerView).adapter = adapter
    requireView().findViewById<RecyclerView>(R.id.alertRecyclerView).addPaddingItemDecoration()
  }

  override fun bindEvent() {
    requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
      supportActivity.onBackPressedSupport()
    }
    adapter.setOnToggleChanged { item, isEnable -> toggleChanged(item, isEnable) }
  }

  override fun setViewLayout() = R.layout.fragment_alert_reminder

  override fun doExtra() {
    val aSettings = DeviceConfigMMKV.aSettings
    alertList[0].apply { enable = aSettings.heartRateAlarmSwitch == 1 }
    alertList[1].apply { enable = aSettings.twAlarmSwitch == 1 }
    alertList[2].apply { enable = aSettings.antiLostAlarmSwitch == 1 }
  }

  /**
   * The branch is picked by the item's string resource id, not its position. Each branch reads the
   * stored settings, sets one flag to 1 or 0, stores the object again and only then sends the
   * command. Because of this order, the heart-rate branch reads heartRateAlarmHigh from the
   * freshly saved settings. The temperature alarm is always sent with a threshold of 39.
   */
  private fun toggleChanged(item: AlertSwitchConfig, isEnable: Boolean) {
    when (item.name) {
      R.string.anti_lost_reminder -> {
        val aSetting: ASeriesDeviceSettings = DeviceConfigMMKV.aSettings
        aSetting.apply { antiLostAlarmSwitch = if (isEnable) 1 else 0 }.also {
          DeviceConfigMMKV.aSettings = it
        }
        ASeriesBleService.settingAntiLose(if (isEnable) 2 else 0)
      }

      R.string.hr_alert -> {
        val aSetting: ASeriesDeviceSettings = DeviceConfigMMKV.aSettings
        aSetting.apply { heartRateAlarmSwitch = if (isEnable) 1 else 0 }.also {
          DeviceConfigMMKV.aSettings = it
        }
        ASeriesBleService.settingHeartAlarm(
            if (isEnable) 1 else 0,
            DeviceConfigMMKV.aSettings.heartRateAlarmHigh,
            0,
        )
      }

      R.string.temperature_alert -> {
        val aSetting: ASeriesDeviceSettings = DeviceConfigMMKV.aSettings
        aSetting.apply { twAlarmSwitch = if (isEnable) 1 else 0 }.also {
          DeviceConfigMMKV.aSettings = it
        }
        ASeriesBleService.settingTemperatureAlarm(isEnable, 39)
      }
    }
  }
}
