/*
 * Shows the settings screen for a bound A-series device and routes its menu to sub-screens or
 * device commands. initialize finishes the activity when no A-series model is bound. Otherwise it
 * fills the header from DeviceConfigMMKV and builds an expandable function list. bindEvent
 * attaches the back, unbind, battery and item-click handlers, and item clicks go through
 * onMenuClick. bindEvent reads the lateinit adapter that initialize sets, so it depends on
 * initialize having completed first. doExtra asks the device for its info when the connection is
 * ready and loads the user's alert config from the server.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.AlertConfig
import com.zenvolix.bestlink.entity.ProductType
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.module.connect.CameraPreviewActivity
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.newAlertDialog
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import com.jstudio.jkit.ToastKit

import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class ASeriesDeviceSettingsFragment : CommonFragment() {

    /**
     * Built once in initialize and passed to the adapter; the click block indexes this same list
     * by group and child position, so both must stay in step.
     */
    private lateinit var functionList: MutableList<AFunctionGroupItem>
    private lateinit var adapter: ASeriesFunctionListAdapter
    /**
     * Filled asynchronously by getPersonalAlertConfig; stays null until that request returns, and
     * for good when no user is stored.
     */
    private var alertConfig: AlertConfig? = null

    override fun initialize() {
        // With no bound A-series model the screen exits before any view setup, so functionList and
        // adapter are never assigned.
        if (!DeviceConfigMMKV.isASeriesModelBound) {
            ToastKit.show(R.string.reconnect_required)
            supportActivity.finish()
            return
        }
        // 139 is the connected device state
        view!!.findViewById<TextView>(R.id.connectState).text =
            if (BaseService.liveConnectingDeviceState.value == 139)
                getString(R.string.connected)
            else getString(R.string.not_connected)

        with(ImageKit) {
            with(this@ASeriesDeviceSettingsFragment)
                .loadOssUrl(DeviceConfigMMKV.deviceInfo?.picturePath)
                .into(view!!.findViewById<ImageView>(R.id.deviceFace))
        }
        view!!.findViewById<TextView>(R.id.deviceModel).text =
            DeviceConfigMMKV.gSeriesDeviceName
        view!!.findViewById<TextView>(R.id.deviceExtraInfo).text =
            "MAC: ${DeviceConfigMMKV.gSeriesDeviceMac}"

        functionList = getASeriesFunctionList()
        // The manager wraps the adapter so group and child positions map onto flat rows;
        // expandAll, called after attaching, opens every group.
        val manager = RecyclerViewExpandableItemManager(null)
        adapter = ASeriesFunctionListAdapter(functionList)
        view!!.findViewById<RecyclerView>(R.id.functionRecyclerView).adapter =
            manager.createWrappedAdapter(adapter)
        // Change animations are turned off so updated rows redraw in place rather than
        // cross-fading.
        val animator = view!!.findViewById<RecyclerView>(R.id.functionRecyclerView).itemAnimator as SimpleItemAnimator
        animator.supportsChangeAnimations = false
        manager.attachRecyclerView(view!!.findViewById<RecyclerView>(R.id.functionRecyclerView))
        manager.expandAll()
    }

    override fun setViewLayout(): Int = R.layout.fragment_device_settings

    override fun bindEvent() {
        view!!.findViewById<View>(R.id.collapseAppBarLeftButton)
            .setOnClickListener { supportActivity.onBackPressed() }
        view!!.findViewById<View>(R.id.disconnect).setOnClickListener {
            // Once confirmed, the unbind passes the A-series MAC when a model is bound and null
            // otherwise.
            newAlertDialog(R.string.sure_to_unbind_device, {
                if (DeviceConfigMMKV.isASeriesModelBound) {
                    unbindDeviceFromCloud(DeviceConfigMMKV.aSeriesDeviceMac)
                } else {
                    unbindDeviceFromCloud(null)
                }
            })
        }
        // Each battery value is shown with a percent sign, so 80 becomes "80%".
        BaseService.liveDeviceBattery.observe(this) {
            view!!.findViewById<TextView>(R.id.deviceBattery).text = "$it%"
        }
        ASeriesBleService.liveFunctionState.observe(this) {

        }
        // The positions index functionList directly; for example (0, 2) selects the third child of
        // the first group.
        adapter.onItemClickBlock = { groupPosition: Int, childPosition: Int ->
            functionList[groupPosition].children[childPosition].let { onMenuClick(it) }
        }
    }

    override fun doExtra() {
        // Device info is requested only when the connection is ready, while the alert config is
        // fetched either way.
        if (DeviceConfigMMKV.isConnectedDeviceReady) {
            ASeriesBleService.getDeviceInfo()
        }
        getPersonalAlertConfig()
    }

    private fun onMenuClick(menu: AFunctionChildItem) {
        // Matches on the child's string resource id; an id not listed here does nothing.
        when (menu.name) {
            R.string.switch_setting -> start(ASeriesSwitchSettingFragment())
            R.string.alert_reminder -> start(ASeriesAlertSettingFragment())
            R.string.find_device -> {
                ASeriesBleService.appFindDevice(1, 20, 3)
                // The toast confirms only that the command was sent, not that the device reacted.
                ToastKit.show(R.string.find_command_sent)
            }
            R.string.message_notification -> start(ASeriesSocialSettingFragment())
            R.string.language_setting -> start(ASeriesLanguageSettingFragment())
            R.string.sedentary_remind_setting -> start(ASeriesLongSeatSettingFragment())
            R.string.measure_interval_setting -> start(ASeriesIntervalSettingFragment())
            R.string.screen_on_timeout -> start(GSeriesBrightScreenSettingFragment())
            R.string.take_photo -> CameraPreviewActivity.remoteTakingPicture(
                supportActivity,
                ProductType.ASeries
            )
            R.string.health_monitor -> start(ASeriesHealthMonitorSettingFragment())
            R.string.temperature_alert_setting -> start(ASeriesTempAlertSettingFragment())
            R.string.hr_alert_setting -> start(ASeriesHighHeartRateSettingFragment())
            R.string.operating_mode -> start(ASeriesWorkingModeSettingFragment())
            R.string.factory_reset -> {
                newAlertDialog(R.string.confirm_factory_rest, {
                    ASeriesBleService.settingRestoreFactory()
                })
            }
            // Shows a fixed toast text and sends no request.
            R.string.firmware_update -> ToastKit.show("已是最新固件")
            R.string.alarm_settings -> start(ASeriesAlarmSettingFragment())
        }
    }

    internal fun unbindDeviceFromCloud(mac: String?) {
        // The progress dialog opens on start and closes in onFinally, so it is dismissed whether
        // the cloud sync succeeds or throws; the activity finishes only after both the sync and
        // the disconnect return.
        rxLifeScope.execute(
            block = {
                DeviceConfigMMKV.syncUnbindStateToCloud(mac)
                ASeriesBleService.disconnectDeviceService()
                supportActivity.finish()
            },
            onStart = { showProgressDialog(R.string.operating) },
            onFinally = { dismissProgressDialog() },
        )
    }

    private fun getPersonalAlertConfig() {
        // No request is made when no user is stored.
        val user = UserConfigMMKV.user ?: return
        rxLifeScope.launch {
            // Sends an encrypted GET with the user's uid; the decrypt header and enabled decoder
            // let the body be decoded before BodyDataParser extracts the AlertConfig.
            alertConfig = RxHttp.getEncrypt("/user/config/query")
                .addAll(hashMapOf(Pair("uid", user.uid)))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyDataParser<AlertConfig>() {}).await()
        }
    }
}
