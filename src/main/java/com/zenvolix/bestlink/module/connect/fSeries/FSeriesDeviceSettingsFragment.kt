/*
 * Shows a device settings screen, taking cached settings for a quick first render and then
 * refreshing from FSeriesNetworkService. initialize builds a grouped function list and wraps its
 * adapter in an expandable manager. bindEvent routes taps and toggle switches into network calls
 * or child screens. doExtra then loads data and may prompt for card activation or contacts.
 * refreshSetting is the shared reload path; it runs from doExtra, from onResume once loaded, after
 * any child screen returns a result, and after every toggle, keeping alertConfig, the card fields
 * and the cached settings in sync.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.SimpleItemAnimator
import com.amap.api.services.core.LatLonPoint
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.AlertConfig
import com.zenvolix.bestlink.entity.CardActiveStatus
import com.zenvolix.bestlink.entity.FSeriesDeviceSettings
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.module.settings.SendCommandTestFragment
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.getAddressDesc
import com.zenvolix.bestlink.tools.newAlertDialog
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import com.jstudio.jkit.ToastKit
import kotlinx.android.synthetic.main.fragment_device_settings.*

class FSeriesDeviceSettingsFragment : CommonFragment() {

    // Request codes handed to startForResult; onFragmentResult refreshes for every result without
    // checking which code came back.
    companion object {
        const val F_SERIES_REQUEST_CODE = 500
        const val ALERT_CONFIG_REQUEST_CODE = 444
    }

    // Assigned in initialize, so initialize must run before bindEvent or inflateSetting touch it;
    // group and child indexes used elsewhere point into this list.
    private lateinit var functionList: List<FFunctionGroupItem>
    private lateinit var adapter: FSeriesFunctionListAdapter
    // Stays null until the first refreshSetting succeeds; menus that need thresholds do nothing
    // while it is null.
    private var alertConfig: AlertConfig? = null
    // Set once doExtra has launched its load, so onResume does not start a second refresh before
    // the initial load begins.
    private var isLoaded = false

    override fun setViewLayout(): Int = R.layout.fragment_device_settings

    // Writes settings into the header views and the first function group's toggles; it runs for
    // cached settings and again after each refresh.
    private fun inflateSetting(deviceSettings: FSeriesDeviceSettings) {
        rxLifeScope.launch {
            // The address lookup runs in its own coroutine, so the location text can update after
            // the IMEI and battery fields below are already set.
            val result = getAddressDesc(supportActivity, LatLonPoint(deviceSettings.lat, deviceSettings.lon), 200f)
            // A null result, a null address or an empty formatted address all fall back to the
            // unknown-location text.
            val address = if (result?.regeocodeAddress?.formatAddress.isNullOrEmpty()) {
                forString(R.string.unknown_location)
            } else {
                result?.regeocodeAddress?.formatAddress
            }
            // Produces two lines, the locate label with the address, then the last-update label
            // with updateTime, e.g. "Locate: <address>" over "Last update:<time>".
            deviceExtraInfo.text = (forString(R.string.locate) + ": " + address + "\n" +
                    forString(R.string.last_update) + ":" + deviceSettings.updateTime)
        }
        connectState.text = "IMEI:${deviceSettings.imei}"
        deviceBattery.text = "${deviceSettings.electric}%"

        // A flag of exactly 1 turns a toggle on; any other value, 0 included, turns it off. A
        // child missing from group 0 is skipped by the safe call.
        functionList[0].children.firstOrNull { it.name == R.string.vibrate_remind }?.toggleState = deviceSettings.shake == 1
        functionList[0].children.firstOrNull { it.name == R.string.low_battery_remind }?.toggleState = deviceSettings.lowbat == 1
        functionList[0].children.firstOrNull { it.name == R.string.long_time_no_wear_remind }?.toggleState = deviceSettings.remove == 1
        functionList[0].children.firstOrNull { it.name == R.string.count_step }?.toggleState = deviceSettings.pedo == 1
        // Notifies a fixed range of ten positions starting at 0 so the adapter redraws the toggles
        // changed above.
        adapter.notifyItemRangeChanged(0, 10)

    }

    // Builds the function list for the bound model, adjusts it, and attaches it to the
    // RecyclerView with every group expanded.
    override fun initialize() {
        with(ImageKit) {
            with(this@FSeriesDeviceSettingsFragment).loadOssUrl(DeviceConfigMMKV.deviceInfo?.picturePath).into(deviceFace)
        }
        deviceModel.text = DeviceConfigMMKV.fSeriesDeviceName

        functionList = if (DeviceConfigMMKV.isF6SeriesModelBound) {
            getF6SeriesFunctionList()
        } else {
            getFSeriesFunctionList()
        }
        // The appended send-message entry has isSupport false, so the click handler in bindEvent
        // ignores taps on it unless that flag changes.
        functionList.last().children.add(FFunctionChildItem(22, R.string.send_message, hasToggle = false, isSupport = false, hasSubMenu = true))

        // remove guardian
        val deviceInfo = DeviceConfigMMKV.deviceInfo
        // A device model containing "GT3" loses the guardian entry from group 1; for other models,
        // or if the entry is absent, the list is unchanged.
        if (deviceInfo?.deviceModel?.contains("GT3") == true) {
            val un = functionList[1].children.firstOrNull { it.name == R.string.guardian }
            if (un != null) {
                functionList[1].children.remove(un)
            }
        }
        val mRecyclerViewExpandableItemManager = RecyclerViewExpandableItemManager(null)
        adapter = FSeriesFunctionListAdapter(functionList)
        functionRecyclerView.adapter = mRecyclerViewExpandableItemManager.createWrappedAdapter(adapter)
        (functionRecyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        mRecyclerViewExpandableItemManager.attachRecyclerView(functionRecyclerView)
        // Expanding every group after attaching makes all children visible at once.
        mRecyclerViewExpandableItemManager.expandAll()
    }


    override fun bindEvent() {
        collapseAppBarLeftButton.setOnClickListener { supportActivity.onBackPressed() }
        // Unbinding needs confirmation and runs only if cached settings with an IMEI exist.
        disconnect.setOnClickListener {
            newAlertDialog(R.string.unbind_4g_confirm_tip, confirm = {
                DeviceConfigMMKV.fSettings?.imei?.let { unbindDeviceFromCloud(it) }
            }, yesRes = R.string.still_unbind)
        }

        // Maps group and child positions back into functionList; items marked unsupported are not
        // dispatched to onMenuClick.
        adapter.onItemClickBlock = { group, child ->
            val item = functionList[group].children[child]
            if (item.isSupport) {
                onMenuClick(item)
            }
        }
        adapter.onToggleChanged = { item, enable ->
            onToggleChanged(item, enable)
        }
    }

    private var cardActiveStatus: CardActiveStatus? = null
    private var cardNumberByImei: String? = null

    // The cached settings render first so the screen fills in at once; refreshSetting then reloads
    // from the network, and the prompts below use its results.
    override fun doExtra() {
        execute(rxLifeScope, {
            DeviceConfigMMKV.fSettings?.let { inflateSetting(it) }
            refreshSetting()
            // Neither prompt can run without device settings, so the flow stops here if the
            // refresh left them null.
            if (DeviceConfigMMKV.fSettings == null) return@execute
            // A card with status 1 and data equal to the literal shown gets an activation prompt,
            // and the contact prompt is skipped for this load.
            if (cardActiveStatus?.let { it.status == 1 && it.data == "未激活" } == true) {
                newAlertDialog(R.string.activate_watch, {
                    DeviceConfigMMKV.fSettings?.imei?.let { imei -> rxLifeScope.launch { FSeriesNetworkService.activateCard(imei) } }
                }, yesRes = R.string.activate_now)
                return@execute
            }
            // A non-empty card number selects the whitelist contact flow: the user is prompted to
            // add contacts only when the whitelist query returns an empty list. Otherwise the phl
            // field decides, and the prompt opens the plain contact screen.
            if (!cardNumberByImei.isNullOrEmpty()) {
                FSeriesNetworkService.queryAllWhiteListContact().let {
                    if (it.isEmpty()) {
                        newAlertDialog(R.string.ask_to_add_contact, confirm = {
                            startForResult(FSeriesWhiteListContactFragment(), F_SERIES_REQUEST_CODE)
                        })
                    }
                }
            } else {
                if (DeviceConfigMMKV.fSettings?.phl.isNullOrEmpty()) {
                    newAlertDialog(R.string.ask_to_add_contact, confirm = {
                        startForResult(FSeriesContactFragment(), F_SERIES_REQUEST_CODE)
                    })
                }
            }

        }, {
            // Errors are only printed; the progress dialog shown in onStart is still dismissed in
            // onFinally.
            it.printStackTrace()
        }, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
        isLoaded = true
    }

    // Suspends through several network calls; on missing settings it shows a toast and navigates
    // back instead of throwing.
    suspend fun refreshSetting() {
        FSeriesNetworkService.getAlertAndDeviceInfo().let { result ->
            alertConfig = result.alertConfig
            // The settings from the response are written to storage even when they are null, so
            // the null check below reads that stored value.
            result.fSeriesDeviceSettings.let { DeviceConfigMMKV.fSettings = it }
            DeviceConfigMMKV.fSettings.let {
                if (it == null) {
                    ToastKit.show(R.string.cannot_find_device_info)
                    supportActivity.onBackPressedSupport()
                    return
                }
                // Card status and whitelist number are fetched here, only after settings with an
                // IMEI exist; doExtra and onMenuClick read them afterward.
                cardActiveStatus = FSeriesNetworkService.getCardActiveStatus(it.imei)
                cardNumberByImei = FSeriesNetworkService.shouldShowWhiteList(it.imei)
                inflateSetting(it)
            }
        }
    }

    // Returning to this screen reloads the settings, so changes made elsewhere show up; this
    // happens only after the first load has started.
    override fun onResume() {
        super.onResume()
        if (isLoaded) {
            rxLifeScope.launch {
                refreshSetting()
            }
        }
    }


    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // Refreshes no matter which request code or result code came back.
        execute(rxLifeScope, { refreshSetting() }, { it.printStackTrace() })
    }

    // Dispatches on the string resource ID that names each item. Entries that edit thresholds
    // return early when alertConfig is null, e.g. tapping the heart-rate entry before the first
    // refresh opens nothing.
    private fun onMenuClick(function: FFunctionChildItem) {
        when (function.name) {
            R.string.scene_mode -> {
                startForResult(FSeriesSetProfileFragment(), F_SERIES_REQUEST_CODE)
            }
            R.string.event_memo -> {
                start(FSeriesMemoListFragment())
            }
            R.string.alert_reminder -> {
                startForResult(FSeriesAlertSettingFragment().apply {
                    // The five switches go in a fixed order: heart, temperature, SpO2, blood
                    // pressure, fence. A missing config sends 0 for each.
                    arguments = bundleOf(
                        "arg1" to intArrayOf(
                            alertConfig?.heartSwitch ?: 0,
                            alertConfig?.twSwitch ?: 0,
                            alertConfig?.spo2Switch ?: 0,
                            alertConfig?.bpSwitch ?: 0,
                            alertConfig?.fenceSwitch ?: 0
                        )
                    )
                }, ALERT_CONFIG_REQUEST_CODE)
            }
            R.string.find_device -> {
                // Both find-device and remote shutdown need confirmation, and both show a progress
                // dialog while the call runs.
                newAlertDialog(R.string.sure_to_launch_search_device, confirm = {
                    execute(rxLifeScope, { FSeriesNetworkService.findDevice() }, null, onStart = {
                        showProgressDialog(R.string.operating)
                    }, onFinally = {
                        dismissProgressDialog()
                    })
                })
            }
            R.string.heart_rate_menu, R.string.hr_measure_alert_setting -> {
                val config = alertConfig ?: return
                startForResult(FSeriesUploadHrSettingFragment().apply {
                    arguments = bundleOf("arg1" to config.heartMax, "arg2" to config.heartMin)
                }, ALERT_CONFIG_REQUEST_CODE)
            }
            R.string.temperature_menu, R.string.temp_measure_alert_setting -> {
                val config = alertConfig ?: return
                startForResult(FSeriesUploadTempSettingFragment().apply {
                    arguments = bundleOf("arg1" to config.twMax, "arg2" to config.twMin)
                }, ALERT_CONFIG_REQUEST_CODE)
            }
            R.string.blood_pressure_alert_setting, R.string.bp_measure_alert_setting -> {
                val config = alertConfig ?: return
                startForResult(FSeriesUploadBPSettingFragment().apply {
                    arguments = bundleOf("arg1" to config.sbpMax)
                }, ALERT_CONFIG_REQUEST_CODE)
            }
            R.string.spo2h_and_interval, R.string.spo2h_measure_alert_setting -> {
                val config = alertConfig ?: return
                startForResult(FSeriesUploadSpo2hSettingFragment().apply {
                    arguments = bundleOf("arg1" to config.spo2Min)
                }, ALERT_CONFIG_REQUEST_CODE)
            }
            R.string.locate_setting -> {
                startForResult(FSeriesUploadLocationSettingFragment(), F_SERIES_REQUEST_CODE)
            }
            R.string.fence_setting -> {
                start(FSeriesLocationFenceFragment())
            }
            R.string.check_foot_print -> {
                start(FSeriesFootPrintMapFragment())
            }
            // Like the address book, SOS picks the whitelist screen when a card number exists and
            // the plain screen when it does not.
            R.string.sos_help -> {
                if (!cardNumberByImei.isNullOrEmpty()) {
                    startForResult(FSeriesSOSFromWhiteListFragment(), F_SERIES_REQUEST_CODE)
                } else {
                    startForResult(FSeriesSOSFragment(), F_SERIES_REQUEST_CODE)
                }
            }
            R.string.guardian -> {
                startForResult(FSeriesGuardianshipFragment(), F_SERIES_REQUEST_CODE)
            }
            R.string.address_book -> {
                if (!cardNumberByImei.isNullOrEmpty()) {
                    startForResult(FSeriesWhiteListContactFragment(), F_SERIES_REQUEST_CODE)
                } else {
                    startForResult(FSeriesContactFragment(), F_SERIES_REQUEST_CODE)
                }
            }
            R.string.remote_shut_down -> {
                newAlertDialog(R.string.sure_to_remote_turn_off, confirm = {
                    execute(rxLifeScope, { FSeriesNetworkService.remoteTurnOff() }, null, onStart = {
                        showProgressDialog(R.string.operating)
                    }, onFinally = {
                        dismissProgressDialog()
                    })
                })
            }
            R.string.wifi_setting -> {
                startForResult(FSeriesSetWifiFragment(), F_SERIES_REQUEST_CODE)
            }
            R.string.do_not_disturb_mode_setting -> {
                start(F6SeriesDoNotDisturbModeFragment())
            }
            R.string.send_message -> {
                start(SendCommandTestFragment())
            }
            R.string.health_monitor -> {
                val config = alertConfig ?: return
                startForResult(F6SeriesHealthMonitorFragment().apply {
                    // This passes the whole AlertConfig object rather than single thresholds.
                    arguments = bundleOf("arg1" to config)
                }, ALERT_CONFIG_REQUEST_CODE)
            }
            R.string.timing_power -> {
                startForResult(FSeriesPowerTimerFragment(), F_SERIES_REQUEST_CODE)
            }
            R.string.alarm_settings -> {
                start(FSeriesAlarmClockListFragment())
            }
            R.string.sedentary_remind_setting -> {
                startForResult(FSeriesSedentarySettingFragment(), F_SERIES_REQUEST_CODE)
            }
        }
    }

    // Sends the new toggle state and then refreshes, so the switches show the state the server
    // returns rather than the user's tap.
    private fun onToggleChanged(function: FFunctionChildItem, isEnable: Boolean) {
        execute(rxLifeScope, {
            FSeriesNetworkService.toggleFunction(function.name, isEnable)
            refreshSetting()
        }, null, onStart = {
            showProgressDialog(R.string.operating)
        }, onFinally = {
            dismissProgressDialog()
        })
    }


    // finish runs only after disconnectDevice completes; if that call throws, the activity stays
    // open and only the progress dialog is dismissed.
    fun unbindDeviceFromCloud(imei: String) {
        execute(rxLifeScope, {
            FSeriesNetworkService.disconnectDevice()
            supportActivity.finish()
        }, null, onStart = {
            showProgressDialog(R.string.operating)
        }, onFinally = {
            dismissProgressDialog()
        })

    }

    private fun functionSupportControl() {

        functionList[0].children[0].isSupport = true
        functionList[0].children[1].isSupport = true
        functionList[0].children[2].isSupport = true
        functionList[0].children[3].isSupport = true
        functionList[0].children[4].isSupport = true
        functionList[0].children[5].isSupport = true
        functionList[0].children[6].isSupport = true


        functionList[1].children[0].isSupport = true
        functionList[1].children[1].isSupport = true
        functionList[1].children[2].isSupport = true
        functionList[1].children[3].isSupport = true

        functionList[2].children[0].isSupport = true
        functionList[2].children[1].isSupport = true
        functionList[2].children[2].isSupport = true
        functionList[2].children[3].isSupport = true
        functionList[2].children[4].isSupport = true
        functionList[2].children[5].isSupport = true
        functionList[2].children[6].isSupport = true

        functionList[3].children[0].isSupport = true
        functionList[3].children[1].isSupport = false
        functionList[3].children[2].isSupport = true
        functionList[3].children[3].isSupport = true
    }


}
