/*
 * Edits the heart-rate alert thresholds and the periodic measurement interval for either the
 * signed-in user's F-series device or a family member's device. Whether the family path is used
 * depends on familyUserId being non-empty, and every branch checks it. initialize fills the views
 * from the fragment arguments and the interval stored in DeviceConfigMMKV. bindEvent wires the
 * toggle, the rulers, reset and save. Saving sends the interval first, then posts the thresholds,
 * and only after both succeed does it set the OK result and pop.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.app.Activity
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
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.gone
import com.jstudio.jkit.isNullOrZero
import com.jstudio.jkit.parseToJson
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class FSeriesUploadHrSettingFragment : CommonFragment() {
    /**
     * Bundle.getInt returns 0 when a key is absent, so the 70 fallback applies only when arguments
     * itself is null.
     */
    private val maxAlertHr by lazy { arguments?.getInt("arg1") ?: 70 }
    private val minAlertHr by lazy { arguments?.getInt("arg2") ?: 70 }
    internal val familyUserId by lazy { arguments?.getString("arg3") }
    private val familyDeviceAlias by lazy { arguments?.getString("arg4") }

    override fun initialize() {
        setAppBarTitle(getString(R.string.heart_rate_menu))

        // The stored interval is in seconds: the display below divides it by 60, and save
        // multiplies minutes by 60.
        val interval = if (familyUserId.isNullOrEmpty()) {
            DeviceConfigMMKV.fSettings?.hrtstart
        } else {
            DeviceConfigMMKV.familyFSettings?.hrtstart
        }

        // Stored values map to the label like this: 900 becomes "15", while 300 becomes "10"
        // because it is below 600, and null or 0 also becomes "10". The label must stay an integer
        // string because save parses it with toInt and the dialog parses it with toFloat.
        requireView().findViewById<TextView>(R.id.intervalTime).text =
            if (interval.isNullOrZero()) "10" else {
                if (interval!! >= 600) (interval / 60).toString() else "10"
            }
        // Zero or no stored interval means the feature is off, which matches save sending 0 when
        // the switch is off.
        requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked =
            !interval.isNullOrZero()
        setEnable(requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked)
        requireView().findViewById<RulerView>(R.id.highValueRulerView)
            .setValue(30f, 180f, maxAlertHr, 1f, 10)
        requireView().findViewById<RulerView>(R.id.lowValueRulerView)
            .setValue(30f, 180f, minAlertHr, 1f, 10)
        requireView().findViewById<TextView>(R.id.highAlertValue).text = maxAlertHr.toString()
        requireView().findViewById<TextView>(R.id.lowAlertValue).text = minAlertHr.toString()
        //f6系列设备无法设置提醒间隔
        val isF6 = familyDeviceAlias?.contains("f6", true) == true
        // The interval row is hidden for a family device whose alias contains "f6" in any case, or
        // for the user's own device when an F6-series model is bound.
        requireView().findViewById<View>(R.id.remindIntervalLayout).visibility =
            if (isF6 || (DeviceConfigMMKV.isF6SeriesModelBound()
                        && familyUserId.isNullOrEmpty())) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.measureNow).gone()
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        // This is a click listener, not a checked-change listener, so the switch state is read
        // again here to dim or enable the interval row.
        requireView().findViewById<View>(R.id.functionToggle).setOnClickListener {
            setEnable(requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked)
        }
        requireView().findViewById<View>(R.id.remindIntervalLayout).setOnClickListener {
            // The picker spans 10 to 480 minutes in steps of 10 and starts from the current label.
            // The chosen value is truncated to an int before it is written back.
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
                requireView().findViewById<TextView>(R.id.intervalTime).text = it.toInt().toString()
            }
        }
        requireView().findViewById<RulerView>(R.id.highValueRulerView)
            .setOnValueChangedListener {
                requireView().findViewById<TextView>(R.id.highAlertValue).text =
                    it.toInt().toString()
            }
        requireView().findViewById<RulerView>(R.id.lowValueRulerView)
            .setOnValueChangedListener {
                requireView().findViewById<TextView>(R.id.lowAlertValue).text =
                    it.toInt().toString()
            }
        requireView().findViewById<View>(R.id.highValueRulerView).alwaysGetGesture()
        requireView().findViewById<View>(R.id.lowValueRulerView).alwaysGetGesture()
        requireView().findViewById<View>(R.id.reset).setOnClickListener {
            requireView().findViewById<RulerView>(R.id.highValueRulerView).setValue(100f)
            requireView().findViewById<RulerView>(R.id.lowValueRulerView).setValue(60f)
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            // With no stored user, tapping save does nothing at all, with no request and no
            // message.
            val user = UserConfigMMKV.user ?: return@setOnClickListener
            val isFamily = !familyUserId.isNullOrEmpty()
            // The minutes value is read before the coroutine starts, so later edits do not affect
            // this save.
            val interval = requireView().findViewById<TextView>(R.id.intervalTime).text.toString().toInt()
            rxLifeScope.execute({
                // The toggle decides the frequency sent: off sends 0, and on sends seconds, so 15
                // minutes becomes 900.
                FSeriesNetworkService.setUpHeartRateFrequency(
                    if (requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked) interval * 60 else 0,
                    isFamily
                )

                // createUserUid is always the signed-in user, while uid points at the family
                // member when one is given.
                val params = hashMapOf<String, Any?>(
                    "createUserUid" to user.uid,
                    "uid" to if (isFamily) familyUserId else user.uid,
                    "heartMax" to requireView().findViewById<RulerView>(R.id.highValueRulerView).currentValue.toInt(),
                    "heartMin" to requireView().findViewById<RulerView>(R.id.lowValueRulerView).currentValue.toInt()
                )
                // The response body is discarded. If this request or the frequency call above
                // throws, the result, the toast and pop are skipped.
                RxHttp.postEncryptJson("/user/config/update").apply {
                    addAll(parseToJson(params))
                    addHeader("decrypt", "1")
                    setDecoderEnabled(true)
                }.toParser(object : BodyParser<Any>() {}).await()

                setFragmentResult(Activity.RESULT_OK, null)
                ToastKit.show(R.string.save_successful)
                pop()
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }
        requireView().findViewById<View>(R.id.measureNow).setOnClickListener {
            rxLifeScope.execute({
                // Unlike save, this sends a fixed value of 1 rather than minutes converted to
                // seconds.
                FSeriesNetworkService.setUpHeartRateFrequency(
                    1,
                    !familyUserId.isNullOrEmpty()
                )
                ToastKit.show(R.string.com_response_tip_measure)
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }
    }

    /**
     * Only changes how the interval row looks and whether it is enabled; save still decides from
     * the switch itself.
     */
    private fun setEnable(enable: Boolean) {
        requireView().findViewById<LinearLayout>(R.id.remindIntervalLayout).alpha =
            if (enable) 1f else 0.5f
        requireView().findViewById<LinearLayout>(R.id.remindIntervalLayout).isEnabled = enable
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_f_series_heart_rate
    }
}
