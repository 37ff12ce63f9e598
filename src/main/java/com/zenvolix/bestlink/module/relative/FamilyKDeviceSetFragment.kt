/*
 * Shows a family member's device settings as a four-row list, and opens the matching setup screen
 * for each row. Every sub-screen is started for a result under one shared request code, and any
 * return under that code reloads the settings. Loading queries the member's config and parses it
 * both as alert limits and as K-series settings. It then fetches device info by IMEI, stores the
 * settings and writes the device fields onto the object read back from storage. The temperature
 * and heart-rate rows depend on that load having finished.
 */
package com.zenvolix.bestlink.module.relative

import android.content.Context
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.AlertConfig
import com.zenvolix.bestlink.entity.Entrance
import com.zenvolix.bestlink.entity.KSeriesDeviceSettings
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesLocationFenceFragment
import com.zenvolix.bestlink.module.connect.kSeries.KSeriesContactFragment
import com.zenvolix.bestlink.module.connect.kSeries.KSeriesNetworkService
import com.zenvolix.bestlink.module.connect.kSeries.KSeriesUploadHrSettingFragment
import com.zenvolix.bestlink.module.connect.kSeries.KSeriesUploadTempSettingFragment
import com.zenvolix.bestlink.module.connect.kSeries.KSeriesWhiteListContactFragment
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.visible
import kotlinx.android.synthetic.main.fragment_relative_device_setting.*
import kotlinx.android.synthetic.main.item_rv_complex_entrance.*
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class FamilyKDeviceSetFragment : CommonFragment() {

    override fun setViewLayout(): Int = R.layout.fragment_relative_device_setting
    override fun initialize() {
        setAppBarTitle(R.string.device_setting)
        // The adapter shares the entrances list, and bindEvent reads this lateinit field, so
        // initialize must run before it.
        adapter = DeviceSetAdapter(supportActivity, entrances)
        deviceSetRecyclerView.adapter = adapter
        deviceSetRecyclerView.addPaddingItemDecoration()
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { supportActivity.onBackPressedSupport() }
        adapter.setOnItemClickBlock { _, index, _ ->
            val entity = adapter.getItem(index).name
            when (entity) {
                R.string.temperature_menu -> {
                    // Until the first load finishes, familyAlertConfig is unset, so a tap on this
                    // row does nothing.
                    if (::familyAlertConfig.isInitialized) startForResult(
                        KSeriesUploadTempSettingFragment::class.java.newInstance().apply {
                            // The current max and min limits go in arg1 and arg2, followed by the
                            // member's user id and device alias.
                            arguments = bundleOf(
                                "arg1" to familyAlertConfig.twMax,
                                "arg2" to familyAlertConfig.twMin,
                                "arg3" to familyUserId,
                                "arg4" to familyDeviceAlias,
                            )
                        },
                        requestCodeX
                    )
                }

                R.string.heart_rate_menu -> {
                    // Same guard as the temperature row: a tap is ignored until the limits have
                    // been loaded.
                    if (::familyAlertConfig.isInitialized) startForResult(
                        KSeriesUploadHrSettingFragment::class.java.newInstance().apply {
                            arguments = bundleOf(
                                "arg1" to familyAlertConfig.heartMax,
                                "arg2" to familyAlertConfig.heartMin,
                                "arg3" to familyUserId,
                                "arg4" to familyDeviceAlias,
                            )
                        }, requestCodeX
                    )
                }

                R.string.address_book -> {
                    // A null or empty card number, which is also the case before any load ends,
                    // picks the plain contact screen; otherwise the white-list screen opens.
                    if (cardNumberByImei.isNullOrEmpty()) {
                        startForResult(
                            KSeriesContactFragment::class.java.newInstance().apply {
                                // arg1 is a Boolean that tells whether a family user id was passed
                                // in.
                                arguments = bundleOf("arg1" to (familyUserId != null))
                            }, requestCodeX
                        )
                    } else {
                        startForResult(
                            KSeriesWhiteListContactFragment::class.java.newInstance().apply {
                                arguments = bundleOf("arg1" to (familyUserId != null))
                            }, requestCodeX
                        )
                    }
                }

                R.string.fence_setting -> {
                    startForResult(
                        FSeriesLocationFenceFragment::class.java.newInstance().apply {
                            // Passes the user id string itself, which may be null.
                            arguments = bundleOf("arg1" to familyUserId)
                        }, requestCodeX
                    )
                }
            }
        }
    }

    override fun doExtra() {
        getFamilyDeviceSetting()
    }


    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // Any result under the shared code reloads, whatever the resultCode, so the next tap uses
        // the refreshed limits and card number.
        if (requestCode == requestCodeX) {
            getFamilyDeviceSetting()
        }
    }

    /**
     * Evaluates to 444, and every sub-screen in bindEvent is started with this one code.
     */
    private val requestCodeX = 111 + 333

    /**
     * Arguments arg1 to arg3 hold the user id, IMEI and alias; each is read once on first use and
     * is null when absent.
     */
    private val familyUserId by lazy { arguments?.getString("arg1") }
    private val familyDeviceImei by lazy { arguments?.getString("arg2") }
    private val familyDeviceAlias by lazy { arguments?.getString("arg3") }
    private lateinit var familyAlertConfig: AlertConfig
    private lateinit var adapter: DeviceSetAdapter
    /**
     * Set only at the end of a successful load, and the address book row branches on it.
     */
    private var cardNumberByImei: String? = null

    /**
     * 设备设置列表
     */
    private val entrances: MutableList<Entrance> = mutableListOf(
        Entrance(1, R.string.temperature_menu, 0, ""),
        Entrance(2, R.string.heart_rate_menu, 0, ""),
        Entrance(3, R.string.address_book, 0, ""),
        Entrance(4, R.string.fence_setting, 0, "")
    )

    /**
     * 设置设置列表适配器
     */
    companion object {
        // Each row shows the title resource from Entrance.name and a visible arrow.
        class DeviceSetAdapter(context: Context, list: MutableList<Entrance>) :
            ListAdapter<Entrance>(context, list) {

            override fun setViewLayout(type: Int): Int = R.layout.item_rv_complex_entrance

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Entrance) {
                holder.functionTitle.setText(entity.name)
                holder.functionRightArrow.visible()
            }
        }
    }

    /**
     * 获取家庭成员的设备设置，用于设置详情
     */
    private fun getFamilyDeviceSetting() {
        rxLifeScope.execute {
            // The uid may be null when no user id argument was given.
            val params = hashMapOf("uid" to familyUserId)
            // The body is kept as a JSON tree so it can be converted into two types below.
            val s = RxHttp.getEncrypt("/user/config/query").addAll(params).addHeader("decrypt", "1").setDecoderEnabled(true).toParser(StringBodyDataParser()).await()
            familyAlertConfig = JsonKit.getInstance().fromJson<AlertConfig>(s, AlertConfig::class.java)
            val familySettings = JsonKit.getInstance().fromJson<KSeriesDeviceSettings>(s, KSeriesDeviceSettings::class.java)
            val paramsDevice = hashMapOf("uuid" to familyDeviceImei)
            val deviceInfo =
                RxHttp.getEncrypt("/device/getByUuid").addAll(paramsDevice).addHeader("decrypt", "1").setDecoderEnabled(true).toParser(DeviceInfoBodyDataParser()).await()
            // Settings are stored first and then read back; a null read-back shows a toast, leaves
            // the screen and skips the rest.
            DeviceConfigMMKV.setFamilyKSettings(familySettings)
            val familyKSettings = DeviceConfigMMKV.getFamilyKSettings()
            if (familyKSettings == null) {
                ToastKit.show(R.string.cannot_find_device_info)
                supportActivity.onBackPressedSupport()
                return@execute
            }
            // Device fields from the second request are written onto the read-back object, with
            // imei taken from the argument.
            familyKSettings.apply {
                imei = familyDeviceImei
                electric = deviceInfo.electric
                // Missing coordinates become -1.0 rather than null.
                lat = deviceInfo.lat ?: -1.0
                lon = deviceInfo.lon ?: -1.0
                phl = deviceInfo.phl
                sos = deviceInfo.sos
            }
            // Its result decides which contact screen the address book row opens.
            cardNumberByImei = KSeriesNetworkService.shouldShowWhiteList(familyDeviceImei)
        }
    }
}
