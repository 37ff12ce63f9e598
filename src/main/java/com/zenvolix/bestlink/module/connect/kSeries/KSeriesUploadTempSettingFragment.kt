/*
 * Edits temperature monitoring for the signed-in user or, when a family user id is passed, for
 * that family member: the measurement interval on or off, and the high and low alert thresholds.
 * The setup step reads the stored interval from the matching device settings and seeds the two
 * rulers from the fragment arguments. The event wiring keeps labels in step with the rulers and
 * the interval dialog. Saving first sends the interval, then posts both thresholds to the user
 * config endpoint, and only then returns an OK result and closes the screen.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import android.app.Activity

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
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.isNullOrZero

import kotlinx.android.synthetic.main.fragment_f_series_temperature.*

import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class KSeriesUploadTempSettingFragment : CommonFragment() {

    /**
     * Bundle.getDouble gives 0.0 for a missing key, so these fallbacks apply only when there are
     * no arguments at all.
     */
    private val maxAlertTemp by lazy { arguments?.getDouble("arg1") ?: 37.2 }
    private val minAlertTemp by lazy { arguments?.getDouble("arg2") ?: 32.0 }
    /**
     * Null or empty means the settings belong to the signed-in user.
     */
    private val familyUserId by lazy { arguments?.getString("arg3") }

    override fun initialize() {
        setAppBarTitle(R.string.temperature_menu)
        UIKit.gone(measureLayout)
        val wdstart = if (familyUserId.isNullOrEmpty()) {
            DeviceConfigMMKV.kSettings?.wdstart
        } else {
            DeviceConfigMMKV.familyKSettings?.wdstart
        }
        // A stored value of 7200 checks the toggle and shows "2"; null or 0 leaves it off and
        // shows "1".
        functionToggle.isChecked = (wdstart.isNullOrZero().not())
        // wdstart is kept in seconds and shown in hours
        intervalTime.text = if (wdstart.isNullOrZero())"1" else (wdstart!!  / 3600).toString()
        intervalUnit.setText(R.string.hour)
        setEnable(functionToggle.isChecked)
        highAlertValue.text = maxAlertTemp.toString()
        lowAlertValue.text = minAlertTemp.toString()
        // High runs 34–45 and low 28–38, both in 0.1 steps, so the two ranges overlap between 34
        // and 38.
        highValueRulerView.setValue(34F, 45F, maxAlertTemp.toFloat(), 0.1F, 10)
        lowValueRulerView.setValue(28F, 38F, minAlertTemp.toFloat(), 0.1F, 10)
        UIKit.gone(measureNow)
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { supportActivity.onBackPressed() }
        functionToggle.setOnClickListener {
            val isOn = functionToggle.isChecked
            setEnable(isOn)
        }
        remindIntervalLayout.setOnClickListener {
            // The dialog starts from the number parsed out of the label and offers 1 to 12 hours;
            // the result is truncated, so 3.8 becomes "3".
            RulerDialog.show(
                parentFragmentManager,
                forString(R.string.choose_interval_time),
                forString(R.string.hour),
                1F, 12F, intervalTime.text.toString().toFloat(), 0.2F, 5, true
            ) { value ->
                intervalTime.text = value.toInt().toString()
            }
        }
        highValueRulerView.setOnValueChangedListener {
            highAlertValue.text = it.toString()
        }
        lowValueRulerView.setOnValueChangedListener {
            lowAlertValue.text = it.toString()
        }
        highValueRulerView.alwaysGetGesture()
        lowValueRulerView.alwaysGetGesture()
        reset.setOnClickListener {
            // Uses the same defaults as the argument fallbacks.
            highValueRulerView.setValue(37.2F)
            lowValueRulerView.setValue(32.0F)
        }
        saveSetting.setOnClickListener {
            // With no stored user the click does nothing and shows no message.
            val user = UserConfigMMKV.user ?: return@setOnClickListener
            val isFamily = (familyUserId.isNullOrEmpty().not())
            val on = functionToggle.isChecked
            // The label is parsed as whole hours; switching off sends 0.
            val intervalSec = (if (on) intervalTime.text.toString().toInt() else 0)
            rxLifeScope.execute({
                // interval in hours, 0 when the toggle is off
                KSeriesNetworkService.setUpTemperatureFrequency(if (on) 1 else 0, intervalSec, isFamily)
                val data: MutableMap<String, Any?> = HashMap()
                data["createUserUid"] = user.uid
                // createUserUid is always the signed-in user, while uid names whose settings
                // change.
                data["uid"] = if (isFamily) familyUserId else user.uid
                // Taken from the rulers' current values, not from the label text.
                data["twMax"] = highValueRulerView.currentValue
                data["twMin"] = lowValueRulerView.currentValue
                val param = RxHttp.postEncryptJson("/user/config/update")
                param.addAll(JsonKit.parseToJson(data))
                param.addHeader("decrypt", "1")
                param.setDecoderEnabled(true)
                param.toParser(object : BodyParser<Any>() {}).await()
                // Reached only after the post completes, so the caller sees OK only after both
                // requests finish.
                setFragmentResult(Activity.RESULT_OK, null)
                ToastKit.show(R.string.save_successful)
                pop()
            }, null, {
                showProgressDialog(R.string.operating)
            }) {
                dismissProgressDialog()
            }
        }
    }

    private fun setEnable(enable: Boolean) {
        // Only the interval row is dimmed and disabled; the threshold rulers stay usable when
        // monitoring is off.
        remindIntervalLayout.let {
            it.alpha = if (enable) 1F else 0.5F
            it.isEnabled = enable
        }
    }
    override fun setViewLayout(): Int = R.layout.fragment_f_series_temperature
}
