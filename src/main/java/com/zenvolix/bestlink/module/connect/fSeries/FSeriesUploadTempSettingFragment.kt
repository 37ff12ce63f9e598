/*
 * Edits the temperature upload settings of an F-series device, either the user's own or a family
 * member's. It edits an upload interval with an on/off switch and the high and low alert
 * thresholds. The interval and switch start from cached device settings. The thresholds start from
 * the fragment arguments. On save it sends the upload frequency first, then posts both thresholds
 * for the target uid, and reports RESULT_OK before closing. A non-empty family user id picks the
 * family device's cached settings and the family flag for every request. Every view is looked up
 * again through requireView, so the handlers rely on the fragment's view still existing.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.app.Activity
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.RulerDialog
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.alwaysGetGesture
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.view.RulerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.isNullOrZero
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class FSeriesUploadTempSettingFragment : CommonFragment() {
    /**
     * When arguments exist but lack the key, Bundle.getDouble gives 0.0, so the 37.2 and 32.0
     * fallbacks apply only when there are no arguments at all.
     */
    private val maxAlertTemp by lazy { arguments?.getDouble("arg1") ?: 37.2 }
    private val minAlertTemp by lazy { arguments?.getDouble("arg2") ?: 32.0 }
    private val familyUserId by lazy { arguments?.getString("arg3") }
    private val familyDeviceAlias by lazy { arguments?.getString("arg4") }

    override fun initialize() {
        setAppBarTitle(R.string.temperature_menu)
        // A null or empty family user id means the screen edits the signed-in user's own device.
        val isOwnDevice = TextUtils.isEmpty(familyUserId)
        // wdstart is handled as seconds: 1800 shows "30", while 300 (under 600) and null or zero
        // show "10".
        val wdstart =
            if (isOwnDevice) DeviceConfigMMKV.fSettings?.wdstart else DeviceConfigMMKV.familyFSettings?.wdstart
        // 时间有效且间隔不小于10分钟时按分钟显示，否则默认显示10分钟
        val interval =
            if (!wdstart.isNullOrZero() && wdstart!! >= 60 * 10) "${wdstart / 60}" else "10"
        requireView().findViewById<TextView>(R.id.intervalTime).text = interval
        //  设置初始状态时间有效且设置了间隔就是开启状态
        requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked =
            !wdstart.isNullOrZero()
        // Keeps the interval row's look and clickability in step with the switch's starting state.
        setEnable(requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked)
        requireView().findViewById<TextView>(R.id.highAlertValue).text = "$maxAlertTemp"
        requireView().findViewById<TextView>(R.id.lowAlertValue).text = "$minAlertTemp"


        requireView().findViewById<RulerView>(R.id.highValueRulerView)
            .setValue(34f, 45f, maxAlertTemp.toFloat(), 0.1f, 10)
        requireView().findViewById<RulerView>(R.id.lowValueRulerView)
            .setValue(28f, 38f, minAlertTemp.toFloat(), 0.1f, 10)
        // The measure-now button is hidden here, though bindEvent still attaches its handler.
        UIKit.gone(requireView().findViewById(R.id.measureNow))
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        // The click listener runs after the switch has flipped, so isChecked is already the new
        // state.
        requireView().findViewById<View>(R.id.functionToggle).setOnClickListener {
            setEnable(requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked)
        }
        requireView().findViewById<View>(R.id.remindIntervalLayout).setOnClickListener {
            // The picker spans 10 to 480 minutes and starts from the shown value. That value
            // always parses as a number because only initialize and this callback write it.
            RulerDialog.show(
                parentFragmentManager,
                forString(R.string.choose_interval_time),
                forString(R.string.minute),
                10f,
                480f,
                requireView().findViewById<TextView>(R.id.intervalTime).text.toString().toFloat(),
                10f,
                6,
                true
            ) {
                // The chosen float is cut to whole minutes, e.g. 45.0 becomes "45".
                requireView().findViewById<TextView>(R.id.intervalTime).text = it.toInt().toString()
            }
        }

        requireView().findViewById<RulerView>(R.id.highValueRulerView).setOnValueChangedListener {
            requireView().findViewById<TextView>(R.id.highAlertValue).text = "$it"
        }
        requireView().findViewById<RulerView>(R.id.lowValueRulerView).setOnValueChangedListener {
            requireView().findViewById<TextView>(R.id.lowAlertValue).text = "$it"
        }
        requireView().findViewById<View>(R.id.highValueRulerView).alwaysGetGesture()
        requireView().findViewById<View>(R.id.lowValueRulerView).alwaysGetGesture()
        // Reset restores the same 37.2 and 32.0 used as argument fallbacks.
        requireView().findViewById<View>(R.id.reset).setOnClickListener {
            requireView().findViewById<RulerView>(R.id.highValueRulerView).setValue(37.2f)
            requireView().findViewById<RulerView>(R.id.lowValueRulerView).setValue(32.0f)
        }

        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            // With no cached user, a tap on save does nothing.
            UserConfigMMKV.user?.also { user ->
                val isFamilyDevice = !TextUtils.isEmpty(familyUserId)
                // The interval text is parsed on the click thread before the coroutine starts.
                val interval: Int = requireView().findViewById<TextView>(R.id.intervalTime).text.toString().toInt()
                rxLifeScope.execute({
                    // When the switch is off, 0 is sent, which initialize later reads back as off.
                    // When it is on, minutes become seconds, e.g. 30 becomes 1800.
                    val intervalValue =
                        if (requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked) interval * 60 else 0
                    // 设置体温上传间隔
                    FSeriesNetworkService.setUpTemperatureFrequency(
                        intervalValue,
                        isFamilyDevice
                    )
                    // 设置对应体温阈值
                    val map = HashMap<String, Any?>()
                    // createUserUid is always the signed-in user, while uid is the device owner
                    // whose thresholds change.
                    map["createUserUid"] = user.uid
                    map["uid"] = if (isFamilyDevice) familyUserId else user.uid
                    // 设置 体温告警最大值
                    map["twMax"] =
                        requireView().findViewById<RulerView>(R.id.highValueRulerView).getCurrentValue()
                    // 设置 体温告警最低值
                    map["twMin"] =
                        requireView().findViewById<RulerView>(R.id.lowValueRulerView).getCurrentValue()
                    // Runs only after the frequency call returns. If that call throws, the
                    // thresholds are never posted.
                    RxHttp.postEncryptJson("/user/config/update").apply {
                        addAll(JsonKit.parseToJson(map))
                        addHeader("decrypt", "1")
                        setDecoderEnabled(true)
                    }.toParser(object : BodyParser<Any>() {}).await()
                    // The result and the pop happen only after both requests succeed.
                    setFragmentResult(Activity.RESULT_OK, null)
                    ToastKit.show(R.string.save_successful)
                    pop()
                }, null, {
                    // This block shows the progress dialog and the next block dismisses it,
                    // bracketing the requests.
                    showProgressDialog(R.string.operating)
                }, {
                    dismissProgressDialog()
                })
            }
        }
        requireView().findViewById<View>(R.id.measureNow).setOnClickListener {
            rxLifeScope.execute({
                val isFamilyDevice = !TextUtils.isEmpty(familyUserId)
                // Sends a fixed value of 1 instead of the minutes-to-seconds conversion that save
                // uses.
                FSeriesNetworkService.setUpTemperatureFrequency(1, isFamilyDevice)
                ToastKit.show(R.string.com_response_tip_measure)
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }
    }

    /**
     * Half opacity plus disabling stops the interval picker from opening while the switch is off.
     */
    private fun setEnable(enable: Boolean) {
        requireView().findViewById<LinearLayout>(R.id.remindIntervalLayout).alpha =
            if (enable) 1.0f else 0.5f
        requireView().findViewById<LinearLayout>(R.id.remindIntervalLayout).isEnabled = enable
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_f_series_temperature
    }
}
