/*
 * Shows a K-series watch's settings screen. The header shows the picture, model, IMEI, battery and
 * last location, and an expandable list of functions sits below it. Each tapped function either
 * opens a sub-screen or sends a remote command after the user confirms. refreshSetting is the
 * central load: it fetches the alert config and device settings, caches the settings in
 * DeviceConfigMMKV, then fetches the card status and card number and redraws the header. It runs
 * on first load in doExtra, on resume after that, when the screen is shown again and when a
 * sub-screen returns a result. initialize must run before bindEvent and inflateSetting, since both
 * use the lateinit adapter and function list.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.amap.api.services.core.LatLonPoint
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.AlertConfig
import com.zenvolix.bestlink.entity.CardActiveStatus
import com.zenvolix.bestlink.entity.KSeriesDeviceSettings
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesLocationFenceFragment
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.getAddressDesc
import com.zenvolix.bestlink.tools.newAlertDialog
import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import com.jstudio.jkit.ToastKit

class KSeriesDeviceSettingsFragment : CommonFragment() {

    override fun setViewLayout(): Int {
        return R.layout.fragment_device_settings
    }

    /**
     * Built once in initialize and shared with the adapter. Group and child positions from click
     * callbacks index straight into it, so it must stay the same list the adapter shows.
     */
    private lateinit var functionList: List<KFunctionGroupItem>

    private lateinit var adapter: KSeriesFunctionListAdapter

    /**
     * Holds the switches and thresholds from the latest refreshSetting. It stays null until the
     * first refresh succeeds, and until then the threshold menu items do nothing.
     */
    private var alertConfig: AlertConfig? = null

    /**
     * A null or empty value selects the plain contact and SOS screens. Any other value selects the
     * whitelist variants, both here and in the prompts of doExtra.
     */
    private var cardNumberByImei: String? = null

    /**
     * Uses requireView, so it runs only once the view exists. Shows the cached picture and model
     * name, then puts the function list into the expandable RecyclerView.
     */
    override fun initialize() {

        ImageKit.run {
            ImageKit.with(this@KSeriesDeviceSettingsFragment).loadOssUrl(DeviceConfigMMKV.deviceInfo?.picturePath)
                .into(requireView().findViewById<ImageView>(R.id.deviceFace))
        }
        view?.findViewById<TextView>(R.id.deviceModel)!!.text = DeviceConfigMMKV.kSeriesDeviceName

        functionList = getKSeriesFunctionList()

        // Passing no saved state starts the groups in the manager's default state. expandAll below
        // then opens every group.
        val expandableItemManager = RecyclerViewExpandableItemManager(null)

        adapter = KSeriesFunctionListAdapter(functionList)

        // The RecyclerView gets the wrapped adapter rather than the raw one. The manager then maps
        // flat positions to group and child pairs. Change animations are switched off so a toggle
        // row is rebound without the change animation.
        view?.findViewById<RecyclerView>(R.id.functionRecyclerView)!!.adapter =
            expandableItemManager.createWrappedAdapter(adapter)
        (view?.findViewById<RecyclerView>(R.id.functionRecyclerView)!!.itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false
        expandableItemManager.attachRecyclerView(requireView().findViewById(R.id.functionRecyclerView))
        // Called after attachRecyclerView so the expansion applies to the attached list.
        expandableItemManager.expandAll()
    }

    override fun bindEvent() {
        view?.findViewById<View>(R.id.collapseAppBarLeftButton)!!.setOnClickListener {
            supportActivity.onBackPressed()
        }
        // Unbinding starts only if the cached settings carry an IMEI. With no cached settings,
        // confirming the dialog does nothing.
        view?.findViewById<View>(R.id.disconnect)!!.setOnClickListener {

            newAlertDialog(
                R.string.sure_to_unbind_device, { DeviceConfigMMKV.kSettings?.imei?.let { unbindDeviceFromCloud(it) } },
                yesRes = R.string.still_unbind
            )
        }
        // Children that are not supported ignore taps.
        adapter.onItemClickBlock = { groupPosition, childPosition ->
            val function = functionList[groupPosition].children[childPosition]
            if (function.isSupport) {
                onMenuClick(function)
            }
        }

        // Only the step-count toggle is acted on. After the switch is sent, refreshSetting reloads
        // from the server so the header and toggle show the stored state.
        adapter.onToggleChanged = { menu, isChecked ->
            if (menu.name == R.string.count_step) {
                rxLifeScope.launch {
                    KSeriesNetworkService.setStepCountSwitch(isChecked)
                    refreshSetting()
                }
            }
        }
    }

    /**
     * Cached settings are drawn first for an instant header, then refreshSetting replaces them
     * with fresh data. The prompts below depend on the card status and card number that refresh
     * just filled in.
     */
    override fun doExtra() {
        rxLifeScope.execute({

            DeviceConfigMMKV.kSettings?.let { inflateSetting(it) }

            refreshSetting()
            // Without settings the refresh has already closed the screen, so no prompt follows.
            if (DeviceConfigMMKV.kSettings == null) return@execute

            // A status of 1 together with that fixed data text triggers the activation prompt. The
            // early return then skips the contact prompts, so at most one dialog appears per load.
            if (cardActiveStatus?.status == 1 && cardActiveStatus?.data == "未激活") {
                newAlertDialog(
                    R.string.activate_watch,
                    {
                        DeviceConfigMMKV.kSettings?.imei?.let { imei ->
                            rxLifeScope.launch {
                                KSeriesNetworkService.activateCard(imei)
                            }
                        }
                    },
                    yesRes = R.string.activate_now
                )
                return@execute
            }


            // 请求白名单接口
            if (cardNumberByImei.isNullOrEmpty()) {
                // 不显示白名单
                // 如果未绑定手机号，客户端提醒绑定
                if (DeviceConfigMMKV.kSettings?.phl.isNullOrEmpty()) {
                    // With no card number and an empty phl field, the user is steered to the plain
                    // contact screen.
                    newAlertDialog(
                        R.string.ask_to_add_contact,
                        { start(KSeriesContactFragment()) }
                    )
                }
            } else {
                // 为空的时候，弹出提醒
                val allContacts = KSeriesNetworkService.queryAllWhiteListContact()
                // With a card number, the whitelist is queried, and an empty result prompts for
                // the whitelist contact screen.
                if (allContacts.isEmpty()) {
                    newAlertDialog(
                        R.string.ask_to_add_contact,
                        { start(KSeriesWhiteListContactFragment()) }
                    )
                }
            }

        }, { it.printStackTrace() }, { showProgressDialog(R.string.loading) }, { dismissProgressDialog() })
        // Set right after execute is called, not when the load finishes. From then on onResume
        // triggers its own refresh.
        isLoaded = true
    }

    /**
     * Dispatches on the string resource id of the tapped child. Ids not listed here do nothing.
     */
    private fun onMenuClick(menu: KFunctionChildItem) {
        when (menu.name) {

            // Factory reset, shutdown, find and restart all ask for confirmation first, and each
            // shows a progress dialog while its command runs.
            R.string.factory_reset -> newAlertDialog(R.string.confirm_factory_rest,
                {
                    rxLifeScope.execute(
                        { KSeriesNetworkService.factoryReset() },
                        null,
                        { showProgressDialog(R.string.operating) },
                        { dismissProgressDialog() }
                    )
                })

            R.string.scene_mode -> start(KSeriesSetProfileFragment())
            R.string.alert_reminder ->
                start(
                    KSeriesAlertSettingFragment().apply {
                        // The receiving screen reads the switches in this fixed order. With no
                        // config loaded yet, all five are 0.
                        arguments = bundleOf(
                            "arg1" to intArrayOf(
                                alertConfig?.heartSwitch
                                    ?: 0, // 0:心率异常 1:体温异常 2:血氧异常 3:血压异常 4:电子围栏异常
                                alertConfig?.twSwitch ?: 0,
                                alertConfig?.spo2Switch ?: 0,
                                alertConfig?.bpSwitch ?: 0,
                                alertConfig?.fenceSwitch ?: 0,
                            )
                        )
                    },
                )

            R.string.guardian ->
                start(KSeriesGuardianshipFragment())

            R.string.sos_help -> {
                if (cardNumberByImei.isNullOrEmpty()) {
                    start(KSeriesSOSFragment())
                } else {
                    start(KSeriesSOSFromWhiteListFragment())
                }
            }

            R.string.address_book -> {
                // 没有卡号时使用原通讯录，否则使用白名单通讯录
                if (cardNumberByImei.isNullOrEmpty()) {
                    start(KSeriesContactFragment())
                } else {
                    start(KSeriesWhiteListContactFragment())
                }
            }

            R.string.fence_setting -> start(FSeriesLocationFenceFragment())

            // These four threshold screens open only once alertConfig is loaded. Each receives its
            // limits as arg1 and, where present, arg2.
            R.string.hr_alert_setting -> alertConfig?.let {
                start(KSeriesUploadHrSettingFragment().apply {
                    arguments = bundleOf("arg1" to it.heartMax, "arg2" to it.heartMin)
                })
            }

            R.string.temperature_alert_setting -> alertConfig?.let {
                start(KSeriesUploadTempSettingFragment().apply {
                    arguments = bundleOf("arg1" to it.twMax, "arg2" to it.twMin)
                })
            }

            R.string.spo2h_alert_setting -> alertConfig?.let {
                start(KSeriesSpo2hAlertSettingFragment().apply {
                    arguments = bundleOf("arg1" to it.spo2Min)
                })
            }

            R.string.bp_alert_setting -> alertConfig?.let {
                start(KSeriesBPAlertSettingFragment().apply {
                    arguments = bundleOf("arg1" to it.sbpMax)
                })
            }

            R.string.data_upload_frequency_setting -> {
                start(KSeriesUploadDataSettingFragment())
            }

            R.string.check_foot_print -> {
                start(KSeriesFootPrintMapFragment())
            }

            // The activity finishes only after remoteShutDown returns. If the call throws, finish
            // is skipped and the screen stays open.
            R.string.remote_shut_down -> {
                newAlertDialog(R.string.sure_to_remote_turn_off, {
                    rxLifeScope.execute(
                        {
                            KSeriesNetworkService.remoteShutDown()
                            supportActivity.finish()
                        },
                        null,
                        { showProgressDialog(R.string.operating) },
                        { dismissProgressDialog() }
                    )
                })
            }
            R.string.find_device -> {
                newAlertDialog(R.string.sure_to_launch_search_device,
                    {
                        rxLifeScope.execute(
                            { KSeriesNetworkService.findDevice() },
                            null,
                            { showProgressDialog(R.string.operating) },
                            { dismissProgressDialog() }
                        )
                    })

            }
            R.string.restart_device -> {
                newAlertDialog(R.string.confirm_restart_device, {
                    rxLifeScope.execute(
                        { KSeriesNetworkService.restartDevice() },
                        null,
                        { showProgressDialog(R.string.operating) },
                        { dismissProgressDialog() }
                    )
                })

            }

            R.string.alarm_settings -> start(KSeriesAlarmClockListFragment())
        }
    }

    /**
     * 解绑设备
     */
    internal fun unbindDeviceFromCloud(imei: String) {
        // The activity closes only after disconnectDevice returns. A failure leaves the screen
        // open once the progress dialog is dismissed.
        rxLifeScope.execute({
            // 解绑手表
            KSeriesNetworkService.disconnectDevice()
            supportActivity.finish()
        }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    /**
     * Fills the header and the step-count toggle from one settings object. The address lookup runs
     * in its own coroutine, so the IMEI and battery lines are set before the lookup finishes.
     */
    private fun inflateSetting(setting: KSeriesDeviceSettings) {
        rxLifeScope.launch {
            // Reverse-geocodes the device's lat and lon, passing 200f to the lookup along with the
            // point.
            val address = getAddressDesc(supportActivity, LatLonPoint(setting.lat, setting.lon), 200f)
            // A null or empty formatted address falls back to the unknown-location string.
            val addressDesc = address?.regeocodeAddress?.formatAddress.let {
                if (it.isNullOrEmpty()) {
                    forString(R.string.unknown_location)
                } else {
                    address?.regeocodeAddress?.formatAddress
                }
            }
            view?.findViewById<TextView>(R.id.deviceExtraInfo)!!.text =
                forString(R.string.locate) + ": " + addressDesc + "\n" + forString(R.string.last_update) + ":" + setting.updateTime
        }

        view?.findViewById<TextView>(R.id.connectState)!!.text = "IMEI:" + setting.imei
        view?.findViewById<TextView>(R.id.deviceBattery)!!.text = setting.electric.toString() + "%"

        // 这里需要设置计步开关开启状态
        functionList[1].children.find { it.name == R.string.count_step }?.toggleState = setting.pedo == 1
        // Toggle state is written on the child of the second group, so that group must hold the
        // step-count row. Only flat position 7 is rebound, so the new state shows only if the row
        // sits there.
        adapter.notifyItemChanged(7)
    }

    /**
     * Stays false until doExtra has started the first load. This keeps onResume from firing a
     * second load alongside it.
     */
    private var isLoaded = false

    override fun onResume() {
        super.onResume()
        if (isLoaded) {
            rxLifeScope.launch {
                refreshSetting()
            }
        }
    }

    /**
     * Reloads every time the fragment becomes visible again. Hiding it triggers nothing.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (hidden) {
            return
        }
        rxLifeScope.launch {
            refreshSetting()
        }
    }

    /**
     * A result from any sub-screen reloads the settings, and errors are only printed.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        rxLifeScope.execute({
            refreshSetting()
        }, { it.printStackTrace() })
    }

    /**
     * Filled by refreshSetting and read by doExtra to decide whether to prompt for card
     * activation.
     */
    private var cardActiveStatus: CardActiveStatus? = null

    /**
     * Throws on any network failure, leaving earlier field values in place. Callers choose whether
     * to catch.
     */
    internal suspend fun refreshSetting() {
        val alertAndDeviceInfo = KSeriesNetworkService.getAlertAndDeviceInfo()
        alertConfig = alertAndDeviceInfo.alertConfig
        // The cache is overwritten even with null, so a missing device clears the stored settings.
        DeviceConfigMMKV.kSettings = alertAndDeviceInfo.kSeriesDeviceSettings

        // When no settings come back, the screen shows a toast and goes back, and the card fields
        // keep their old values. doExtra checks the cache afterwards for this case.
        val settings = DeviceConfigMMKV.kSettings ?: run {
            ToastKit.show(R.string.cannot_find_device_info)
            supportActivity.onBackPressedSupport()
            return
        }
        val imei = settings.imei
        // The card status and card number are fetched one after the other for the same IMEI before
        // the header is redrawn.
        cardActiveStatus = KSeriesNetworkService.getCardActiveStatus(imei)
        cardNumberByImei = KSeriesNetworkService.shouldShowWhiteList(imei)

        inflateSetting(settings)
    }


}
