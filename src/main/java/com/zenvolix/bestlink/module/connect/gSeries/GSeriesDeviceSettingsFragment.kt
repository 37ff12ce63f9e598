/*
 * Shows the settings screen for a bound G-series watch: the device header, a two-level expandable
 * menu of functions, an unbind button and a battery readout. initialize fills the header and
 * builds the menu from getGSeriesFunctionList(), keeping the unwrapped adapter so later updates
 * can reach it. bindEvent ties LiveData from the BLE services to the header and to each menu
 * entry's isSupport flag, then routes row taps to dialogs, device commands or child screens. The
 * alert config fetched from the server is held in alertConfig and passed as arguments to three
 * child screens, and it is fetched again whenever one of them returns RESULT_OK.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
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
import com.evmero.protocol.model.enums.EFunctionStatus
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

/**
 * Fragment whose layout is fragment_device_settings, driven through the CommonFragment hooks
 * initialize, bindEvent and doExtra.
 */
class GSeriesDeviceSettingsFragment : CommonFragment() {

    /**
     * Unwrapped menu adapter, set in initialize; the observers and the click handler in bindEvent
     * call it directly rather than through the expandable wrapper.
     */
    private lateinit var adapter: GSeriesFunctionListAdapter
    /**
     * Menu groups and children, built once in initialize; bindEvent mutates their isSupport flags
     * in place.
     */
    private lateinit var functionList: List<GFunctionGroupItem>

    /**
     * Null until getPersonalAlertConfig completes, so menu taps before then pass null or zero
     * defaults to child screens.
     */
    private var alertConfig: AlertConfig? = null

    /**
     * Without a bound model the activity is closed and nothing else is set up.
     */
    override fun initialize() {
        if (!DeviceConfigMMKV.isGSeriesModelBound) {
            ToastKit.show(R.string.reconnect_required)
            supportActivity.finish()
            return
        }
        // 139 is the connected state reported by the service
        requireView().findViewById<TextView>(R.id.connectState)
            .setText(if (BaseService.liveConnectingDeviceState.value == 139) R.string.connected else R.string.not_connected)
        // The image loads from the stored device picture path, which may be null when deviceInfo
        // is absent.
        val requests = ImageKit.with(this)
        with(ImageKit) { requests.loadOssUrl(DeviceConfigMMKV.deviceInfo?.picturePath) }
            .into(requireView().findViewById<ImageView>(R.id.deviceFace))
        requireView().findViewById<TextView>(R.id.deviceModel)
            .setText(DeviceConfigMMKV.gSeriesDeviceName)
        requireView().findViewById<TextView>(R.id.deviceExtraInfo)
            .setText(DeviceConfigMMKV.gSeriesDeviceMac)
        functionList = getGSeriesFunctionList()
        // The manager starts with no saved expansion state.
        val itemManager = RecyclerViewExpandableItemManager(null)
        requireView().findViewById<RecyclerView>(R.id.functionRecyclerView).apply {
            // The plain adapter is stored in the field while the RecyclerView receives the
            // manager's wrapped adapter built from it.
            adapter = GSeriesFunctionListAdapter(functionList).also {
                this@GSeriesDeviceSettingsFragment.adapter = it
            }.let {
                itemManager.createWrappedAdapter(it)
            }

            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }
        // Attaching comes after the wrapped adapter is set, and expandAll then opens every group
        // so all children show at once.
        itemManager.attachRecyclerView(requireView().findViewById(R.id.functionRecyclerView))
        itemManager.expandAll()

    }

    /**
     * Registers click handlers and LiveData observers that read functionList and adapter.
     */
    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton)
            .setOnClickListener { supportActivity.onBackPressed() }

        requireView().findViewById<View>(R.id.disconnect).setOnClickListener {
            newAlertDialog(R.string.sure_to_unbind_device, {
                // When bound, the stored MAC is sent with the unbind; otherwise null is sent.
                if (DeviceConfigMMKV.isGSeriesModelBound) unbindDeviceFromCloud(DeviceConfigMMKV.gSeriesDeviceMac) else unbindDeviceFromCloud(null)
            })
        }

        BaseService.liveDeviceBattery.observe(this) {
            // Shows the reported value with a percent sign, so 85 is shown as 85%.
            requireView().findViewById<TextView>(R.id.deviceBattery).setText("${it}%")
        }
        // Enable menu entries according to what the device reports as supported
        GSeriesBleService.liveFunctionState.observe(this) {

            // These indices must match the group and child order built by
            // getGSeriesFunctionList(); adding or moving a menu entry there shifts every line
            // below. Entries set to true are shown whatever the device reports, and group 2
            // children 3 and 4 are always disabled. The rows are redrawn after the update.
            functionList[0].children[0].isSupport = true
            functionList[0].children[1].isSupport = true
            functionList[0].children[2].isSupport = true
            functionList[1].children[0].isSupport = true
            functionList[1].children[1].isSupport = it.nightTurnSetting == EFunctionStatus.SUPPORT
            functionList[1].children[2].isSupport = it.screenLightTime == EFunctionStatus.SUPPORT
            functionList[1].children[3].isSupport = it.lowPower == EFunctionStatus.SUPPORT
            functionList[1].children[4].isSupport = true
            functionList[1].children[5].isSupport = it.screenStyleFunction == EFunctionStatus.SUPPORT
            functionList[2].children[0].isSupport = true
            functionList[2].children[1].isSupport = it.longseat == EFunctionStatus.SUPPORT
            functionList[2].children[2].isSupport = true
            functionList[2].children[3].isSupport = false
            functionList[2].children[4].isSupport = false
            functionList[3].children[0].isSupport = true
            functionList[3].children[1].isSupport = it.weatherFunction == EFunctionStatus.SUPPORT
            functionList[3].children[2].isSupport = true
            functionList[3].children[3].isSupport = it.findDeviceByPhone == EFunctionStatus.SUPPORT
            functionList[3].children[4].isSupport = true
            functionList[3].children[5].isSupport = true
            adapter.notifyDataSetChanged()
        }

        // Positions index functionList directly; children with a sub-menu go to onMenuClick, and
        // the rest are handled by name here, with unmatched names doing nothing.
        adapter.onItemClickBlock = { groupPosition, childPosition ->
            val childItem = functionList[groupPosition].children[childPosition]
            if (childItem.hasSubMenu) onMenuClick(childItem) else when (childItem.name) {
                R.string.reset_password -> {
                    // The lambda handed to newAlertDialog sends the fixed value "0000" to the
                    // device through setPassword.
                    newAlertDialog(R.string.sure_to_reset_pw,
                        { GSeriesBleService.setPassword("0000") })
                }
                R.string.firmware_update -> {
                    // Only shows a fixed toast; no firmware check is made.
                    ToastKit.show("已是最新固件")
                }
                R.string.clear_data -> {
                    newAlertDialog(R.string.clear_device_data_warning,
                        { GSeriesBleService.clearDeviceData() })
                }
            }
        }
    }

    override fun setViewLayout(): Int = R.layout.fragment_device_settings

    /**
     * A battery refresh is requested only when the device is ready, but the alert config is
     * fetched in every case.
     */
    override fun doExtra() {

        if (DeviceConfigMMKV.isConnectedDeviceReady) {
            GSeriesBleService.updateBattery()
        }

        getPersonalAlertConfig()

    }

    /**
     * Maps a sub-menu entry's string id to a child screen or a direct device action; ids not
     * listed do nothing.
     */
    private fun onMenuClick(menu: GFunctionChildItem) {
        when (menu.name) {
            R.string.alarm_settings -> {
                start(
                    if (GSeriesBleService.liveFunctionState.value?.alarm2 == EFunctionStatus.UNSUPPORT) {
                        GSeriesAlarmSettingFragment()
                    } else {
                        val alarm2 = GSeriesBleService.liveFunctionState.value?.alarm2
                        if (alarm2 != EFunctionStatus.UNKONW) {
                            GSeriesAlarm2ListFragment()
                        } else {
                            GSeriesAlarmSettingFragment()
                        }
                    }

                )
            }
            R.string.heart_rate_menu -> {
                start(GSeriesHighHeartRateSettingFragment())
            }
            R.string.spo2h_and_interval -> {
                GSeriesSpo2hAlertSettingFragment().let {
                    // Passes only spo2Min as arg1; it is null if the config has not arrived yet.
                    it.arguments = bundleOf("arg1" to alertConfig?.spo2Min)
                    // startForResult with requestCodeX makes onFragmentResult reload the config
                    // when this screen returns RESULT_OK.
                    startForResult(it, requestCodeX)
                }
            }
            R.string.blood_pressure_alert_setting -> {
                GSeriesBPAlertSettingFragment().let {
                    it.arguments = bundleOf("arg1" to alertConfig?.sbpMax)
                    startForResult(it, requestCodeX)
                }
            }
            R.string.alert_reminder -> {
                GSeriesAlertSettingFragment().let {
                    // Fixed order of heart, tw, spo2, bp and fence switches; a missing config or
                    // switch becomes 0, so a null alertConfig gives five zeros.
                    val checkModes = intArrayOf(
                        alertConfig?.heartSwitch ?: 0,
                        alertConfig?.twSwitch ?: 0,
                        alertConfig?.spo2Switch ?: 0,
                        alertConfig?.bpSwitch ?: 0,
                        alertConfig?.fenceSwitch ?: 0
                    )
                    it.arguments = bundleOf("arg1" to checkModes)
                    startForResult(it, requestCodeX)
                }
            }
            R.string.sedentary_remind_setting -> {
                start(GSeriesLongSeatSettingFragment())
            }
            R.string.screen_on_timeout -> {
                start(GSeriesScreenTimeOutFragment())
            }
            R.string.raise_wrist_to_turn_on -> {
                start(GSeriesNightTurnWristSettingFragment())
            }
            R.string.switch_setting -> {
                start(GSeriesCustomSettingsFragment())
            }
            R.string.set_weather_forecasts -> {
                start(GSeriesWeatherSettingFragment())
            }
            R.string.language_setting -> {
                start(GSeriesLanguageSettingFragment())
            }
            R.string.find_device -> {
                GSeriesBleService.startFindDevice()
            }
            R.string.take_photo -> {
                CameraPreviewActivity.remoteTakingPicture(supportActivity, ProductType.GSeries)
            }
            R.string.message_notification -> {
                start(GSeriesSocialSettingFragment())
            }
            R.string.set_watch_face -> {
                ToastKit.show(R.string.stay_tune_for_new_function)
            }
            R.string.low_power_mode -> {

                start(GSeriesLowPowerFragment())
            }
            R.string.bp_private_mode -> {
                start(GSeriesPrivateBpModeFragment())
            }
        }
    }

    /**
     * Syncs the unbind to the cloud, then disconnects the BLE service and closes the activity,
     * with a progress dialog shown at start and dismissed at the end.
     */
    fun unbindDeviceFromCloud(mac: String?) {
        rxLifeScope.execute({
            DeviceConfigMMKV.syncUnbindStateToCloud(mac)
            GSeriesBleService.disconnectDeviceService()
            supportActivity.finish()
        }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    /**
     * Single request code shared by the three alert screens, so a successful return from any of
     * them triggers the same reload.
     */
    private val requestCodeX = 444
    /**
     * Result codes other than RESULT_OK, and other request codes, leave alertConfig unchanged.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (requestCode == requestCodeX && resultCode == RESULT_OK) {
            getPersonalAlertConfig()
        }
    }

    /**
     * Does nothing when no user is stored; otherwise it fetches this user's config by uid and
     * replaces alertConfig when the request completes, with the response decoded through
     * BodyDataParser.
     */
    private fun getPersonalAlertConfig() {
        UserConfigMMKV.user?.let {
            rxLifeScope.launch {
                alertConfig =
                    RxHttp.getEncrypt("/user/config/query").addAll(hashMapOf("uid" to it.uid))
                        .addHeader("decrypt", "1").setDecoderEnabled(true)
                        .toParser(object : BodyDataParser<AlertConfig>() {}).await()
            }
        }
    }


}
