/*
 * Device-settings screen for an F-series device that lists setting rows, opens a sub-screen for
 * the tapped row, and reloads the device's settings on start and whenever a sub-screen started
 * with requestCodeX returns. getFamilyDeviceSetting fetches the user config and the device state
 * one after the other. It fills familyAlertConfig and cardNumberByImei and writes the merged
 * settings to DeviceConfigMMKV. The click handler reads those two fields, so some rows do nothing
 * until the first query completes. bindEvent uses adapter, so initialize must run before it.
 */
package com.zenvolix.bestlink.module.relative

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.AlertConfig
import com.zenvolix.bestlink.entity.Entrance
import com.zenvolix.bestlink.entity.FSeriesDeviceSettings
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.module.connect.fSeries.F6SeriesHealthMonitorFragment
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesContactFragment
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesLocationFenceFragment
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesNetworkService
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesUploadBPSettingFragment
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesUploadHrSettingFragment
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesUploadLocationSettingFragment
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesUploadSpo2hSettingFragment
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesUploadTempSettingFragment
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesWhiteListContactFragment
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class FamilyFDeviceSetFragment : CommonFragment() {

    /**
     * Read lazily from the arguments and null when the key is absent. familyUserId is sent as
     * "uid" and, when null or empty, helps pick the short row list.
     */
    private val familyUserId: String? by lazy { arguments?.getString("arg1") }
    private val familyDeviceImei: String? by lazy { arguments?.getString("arg2") }
    private val familyDeviceAlias: String? by lazy { arguments?.getString("arg3") }
    /**
     * Shared request code for every sub-screen, so a result from any of them triggers a reload.
     */
    private val requestCodeX = 444
    private lateinit var adapter: DeviceSetAdapter
    /**
     * Null until a query finishes. A null or empty value opens the plain contact screen, anything
     * else the white-list screen.
     */
    private var cardNumberByImei: String? = null
    private lateinit var familyAlertConfig: AlertConfig

    companion object {
        /**
         * Shows each entrance's name with a visible right arrow on every row.
         */
        class DeviceSetAdapter(context: Context, list: MutableList<Entrance>) :
            ListAdapter<Entrance>(context, list) {
            override fun setViewLayout(type: Int): Int = R.layout.item_rv_complex_entrance

            override fun fillContent(
                holder: BaseRecyclerAdapter.Holder,
                position: Int,
                entity: Entrance
            ) {
                // The !! throws if the row layout lacks either view.
                holder.containerView?.findViewById<TextView>(R.id.functionTitle)!!.setText(entity.name)
                UIKit.visible(holder.containerView?.findViewById<View>(R.id.functionRightArrow)!!)
            }
        }
    }

    /**
     * Built on first use (in initialize), when the arguments read here have been set.
     */
    private val entrances: MutableList<Entrance> by lazy {
        // Short list with ids 0, 1, 6 and 7, used for F6-series devices.
        val m = mutableListOf(
            Entrance(0, R.string.fence_setting, 0, ""),
            Entrance(1, R.string.locate_setting, 0, ""),
            Entrance(6, R.string.address_book, 0, ""),
            Entrance(7, R.string.health_monitor, 0, ""),
        )
        // The short list wins if the alias contains "f6" in any case, or if an F6 model is bound
        // and no family user id was given. For example, alias "MyF6Watch" gives 4 rows, and a null
        // alias with an F6 bound and uid "" also gives 4. A null alias with no F6 bound gives the
        // 7 rows with ids 0–6.
        val should = when {
            familyDeviceAlias?.contains("f6", true) == true -> {
                m
            }
            else -> {
                if (DeviceConfigMMKV.isF6SeriesModelBound && familyUserId.isNullOrEmpty()) {
                    // F6 series bound and no family user given
                    m
                } else {
                    mutableListOf(
                        Entrance(0, R.string.fence_setting, 0, ""),
                        Entrance(1, R.string.locate_setting, 0, ""),
                        Entrance(2, R.string.temperature_menu, 0, ""),
                        Entrance(3, R.string.heart_rate_menu, 0, ""),
                        Entrance(4, R.string.spo2h_and_interval, 0, ""),
                        Entrance(5, R.string.blood_pressure_alert_setting, 0, ""),
                        Entrance(6, R.string.address_book, 0, ""),
                    )
                }
            }
        }
        should
    }

    override fun setViewLayout(): Int = R.layout.fragment_relative_device_setting

    override fun initialize() {
        setAppBarTitle(R.string.device_setting)
        // The adapter is built over the same lazy list, so this is where entrances is first
        // evaluated.
        adapter = DeviceSetAdapter(supportActivity, entrances)
        view?.findViewById<RecyclerView>(R.id.deviceSetRecyclerView)!!.adapter = adapter
        view?.findViewById<RecyclerView>(R.id.deviceSetRecyclerView)!!.addPaddingItemDecoration()
    }

    override fun bindEvent() {
        view?.findViewById<View>(R.id.appBarLeftButton)!!.setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        // Dispatch is by the row's entrance id, so the short F6 list (ids 0, 1, 6, 7) opens the
        // same screens as the full list.
        adapter.setOnItemClickBlock { _, position, _ ->
            val id = adapter.getItem(position).id
            when (id) {
                // These ids are exactly the branches below that read familyAlertConfig.
                2, 3, 4, 5, 7 -> if (!::familyAlertConfig.isInitialized) return@setOnItemClickBlock
            }
            when (id) {
                0 -> {
                    // 围栏
                    start<FSeriesLocationFenceFragment>(
                        requestCodeX,
                        "arg1" to familyUserId
                    )
                }
                1 -> {
                    // 设备定位
                    start<FSeriesUploadLocationSettingFragment>(
                        requestCodeX,
                        "arg1" to familyUserId,
                        "arg2" to familyDeviceAlias
                    )
                }
                // familyAlertConfig is lateinit; taps on rows that need it are ignored until the
                // first query finishes.
                2 -> {
                    // 体温预警设置
                    start<FSeriesUploadTempSettingFragment>(
                        requestCodeX,
                        "arg1" to familyAlertConfig.twMax,
                        "arg2" to familyAlertConfig.twMin,
                        "arg3" to familyUserId,
                        "arg4" to familyDeviceAlias
                    )
                }
                3 -> {
                    // 心率预警设置
                    start<FSeriesUploadHrSettingFragment>(
                        requestCodeX,
                        "arg1" to familyAlertConfig.heartMax,
                        "arg2" to familyAlertConfig.heartMin,
                        "arg3" to familyUserId,
                        "arg4" to familyDeviceAlias
                    )
                }
                4 -> {
                    // 血氧预警设置
                    start<FSeriesUploadSpo2hSettingFragment>(
                        requestCodeX,
                        "arg1" to familyAlertConfig.spo2Min,
                        "arg2" to familyUserId,
                        "arg3" to familyDeviceAlias
                    )
                }
                5 -> {
                    // 血压预警
                    start<FSeriesUploadBPSettingFragment>(
                        requestCodeX,
                        "arg1" to familyAlertConfig.sbpMax,
                        "arg2" to familyUserId,
                        "arg3" to familyDeviceAlias
                    )
                }
                6 -> {
                    // 通讯录
                    if (cardNumberByImei.isNullOrEmpty()) {
                        // arg1 is a Boolean telling the sub-screen whether a family user id was
                        // given.
                        start<FSeriesContactFragment>(
                            requestCodeX,
                            "arg1" to (familyUserId != null)
                        )
                    } else {
                        start<FSeriesWhiteListContactFragment>(
                            requestCodeX,
                            "arg1" to (familyUserId != null)
                        )
                    }
                }
                7 -> {
                    // health monitor
                    start<F6SeriesHealthMonitorFragment>(
                        requestCodeX,
                        "arg1" to familyAlertConfig,
                        "arg2" to familyUserId,
                        "arg3" to familyDeviceAlias
                    )
                }
            }
        }
    }

    // Creates the fragment with the given arguments and starts it for a result
    private inline fun <reified T : CommonFragment> start(requestCode: Int, vararg pairs: Pair<String, Any?>) {
        // reified T makes the class available at runtime, and newInstance requires a public
        // no-argument constructor.
        val fragment = T::class.java.newInstance()
        // bundleOf throws IllegalArgumentException for values a Bundle cannot hold, so
        // familyAlertConfig, passed for id 7, must be a supported type.
        fragment.arguments = bundleOf(*pairs)
        startForResult(fragment, requestCode)
    }

    /**
     * First load of settings once the screen is set up.
     */
    override fun doExtra() {
        getFamilyDeviceSetting()
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // Reloads on any result code, including cancel, so returning from any sub-screen refreshes
        // familyAlertConfig and the stored settings.
        if (requestCode == requestCodeX) {
            getFamilyDeviceSetting()
        }
    }

    private fun getFamilyDeviceSetting() {
        // The coroutine is bound to the fragment's lifecycle through rxLifeScope.
        rxLifeScope.execute({
            // The response body is kept as a JSON tree so it can be mapped into two types below.
            val await = RxHttp.getEncrypt("/user/config/query")
                .addAll(hashMapOf("uid" to familyUserId))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(FamilyDeviceSettingStringParser())
                .await()
            // The same tree is mapped twice. AlertConfig feeds the alert sub-screens and
            // FSeriesDeviceSettings is stored as a whole.
            familyAlertConfig = JsonKit.getInstance().fromJson(await, AlertConfig::class.java)
            val settings = JsonKit.getInstance().fromJson(await, FSeriesDeviceSettings::class.java)
            // 获取设备的最新状态
            val deviceData = RxHttp.getEncrypt("/device/getByUuid")
                .addAll(hashMapOf("uuid" to familyDeviceImei))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(FamilyDeviceInfoParser())
                .await()
            // The settings are stored and then read back, and the null check applies to what the
            // store returns.
            DeviceConfigMMKV.familyFSettings = settings
            val familyFSettings = DeviceConfigMMKV.familyFSettings
            if (null == familyFSettings) {
                // Without settings the screen shows a toast and closes. Returning here skips the
                // merge and leaves cardNumberByImei unchanged.
                ToastKit.show(R.string.cannot_find_device_info)
                supportActivity.onBackPressedSupport()
                return@execute
            }
            // The device's IMEI and its latest state (battery, position, phone fields) are copied
            // onto the read-back settings object.
            familyFSettings.imei = familyDeviceImei
            familyFSettings.electric = deviceData.electric
            // A missing latitude or longitude becomes -1.0.
            familyFSettings.lat = deviceData.lat ?: -1.0
            familyFSettings.lon = deviceData.lon ?: -1.0
            familyFSettings.phl = deviceData.phl
            familyFSettings.sos = deviceData.sos
            // Set last, so any earlier failure or early return keeps the previous value and
            // therefore the previous contact-screen choice.
            cardNumberByImei = FSeriesNetworkService.shouldShowWhiteList(familyDeviceImei)
        })
    }
}
