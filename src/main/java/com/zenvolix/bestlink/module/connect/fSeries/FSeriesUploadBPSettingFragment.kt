/*
 * Lets the user set a systolic blood pressure alert threshold and a measurement reminder interval,
 * for either their own F-series device or a family member's, and saves both. initialize fills the
 * views from cached device settings, choosing the family copy whenever a family user id was
 * passed. bindEvent wires the toggle, the ruler and the dialog to those views. Saving first sends
 * the interval in seconds, then posts the threshold to the user config endpoint, and only after
 * both succeed returns RESULT_OK and closes the screen.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.app.Activity

import androidx.core.view.isVisible
import androidx.lifecycle.rxLifeScope

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.RulerDialog
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.gone
import com.jstudio.jkit.isNullOrZero
import com.jstudio.jkit.parseToJson

import kotlinx.android.synthetic.main.fragment_f_series_blood_pressure.*

import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class FSeriesUploadBPSettingFragment : CommonFragment() {

    /**
     * The threshold falls back to 120 only when there are no arguments at all; a bundle lacking
     * "arg1" yields 0.
     */
    private val sBPMax by lazy { arguments?.getInt("arg1") ?: 120 }
    private val familyUserId by lazy { arguments?.getString("arg2") }
    private val familyDeviceAlias by lazy { arguments?.getString("arg3") }

    override fun setViewLayout() = R.layout.fragment_f_series_blood_pressure

    override fun initialize() {
        setAppBarTitle(R.string.blood_pressure_alert_setting)
        val settings =
            if (familyUserId.isNullOrEmpty()) DeviceConfigMMKV.fSettings else DeviceConfigMMKV.familyFSettings
        val interval = settings?.bldstart
        // The stored interval is in seconds and is shown in minutes; anything missing, zero or
        // under 600 shows as 10, e.g. 1800 shows "30" and 300 shows "10".
        intervalTime.text = if (interval.isNullOrZero()) "10" else if (interval!! >= 600) (interval / 60).toString() else "10"
        // A stored interval of zero means reminders are off, so the toggle starts unchecked.
        functionToggle.isChecked = !interval.isNullOrZero()
        setEnable(functionToggle.isChecked)
        alertValue.text = sBPMax.toString()
        alertRulerView.setValue(40f, 180f, sBPMax, 1f, 10)
        // 亲友设备为F6，或本人已绑定F6且不是亲友设备时，隐藏提醒间隔设置
        val hideInterval = familyDeviceAlias?.contains("f6", true) == true ||
                (DeviceConfigMMKV.isF6SeriesModelBound() && familyUserId.isNullOrEmpty())
        remindIntervalLayout.isVisible = !hideInterval
        measureNow.gone()
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        functionToggle.setOnClickListener {
            setEnable(functionToggle.isChecked)
        }
        remindIntervalLayout.setOnClickListener {
            // The picker spans 10 to 480 minutes and opens at the shown value, which is always a
            // whole number, so toFloat succeeds.
            RulerDialog.show(
                parentFragmentManager, forString(R.string.choose_interval_time),
                forString(R.string.minute), 10f, 480f, intervalTime.text.toString().toFloat(),
                10f, 6, true
            ) {
                // The picked value is truncated to whole minutes so the later Integer.parseInt at
                // save time still works.
                intervalTime.text = it.toInt().toString()
            }
        }
        alertRulerView.setOnValueChangedListener {
            alertValue.text = it.toInt().toString()
        }
        saveSetting.setOnClickListener {
            updateBPAlertConfig()
        }
        reset.setOnClickListener {
            // Reset uses the user's saved maxSBp, not the threshold passed in as "arg1".
            alertRulerView.setValue(UserConfigMMKV.maxSBp.toFloat())
        }
        measureNow.setOnClickListener {
            rxLifeScope.execute({
                FSeriesNetworkService.setBloodPressureFrequency(1, !familyUserId.isNullOrEmpty())
                ToastKit.show(R.string.com_response_tip_measure)
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }
    }

    private fun updateBPAlertConfig() {
        // Without a cached user, pressing save does nothing.
        val user = UserConfigMMKV.user ?: return
        val isFamilyDevice = !familyUserId.isNullOrEmpty()
        val interval = Integer.parseInt(intervalTime.text.toString())
        rxLifeScope.execute({
            // Minutes are converted to seconds, e.g. 30 becomes 1800; when switched off, 0 is
            // sent, which initialize later reads as disabled.
            val sec = if (functionToggle.isChecked) interval * 60 else 0
            FSeriesNetworkService.setBloodPressureFrequency(sec, isFamilyDevice)
            val map: HashMap<String, Any?> = hashMapOf()
            map["sbpMax"] = alertRulerView.getCurrentValue().toInt()
            map["createUserUid"] = user.uid
            // For a family device the settings are stored under the family member's uid, while
            // createUserUid is still the signed-in user.
            map["uid"] = if (familyUserId.isNullOrEmpty()) user.uid else familyUserId
            RxHttp.postEncryptJson("/user/config/update")
                .addAll(parseToJson(map))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyParser<Any>() {}).await()
            ToastKit.show(R.string.save_successful)
            // If either request fails, these lines are skipped, so the screen stays open and no
            // result is set.
            setFragmentResult(Activity.RESULT_OK, null)
            pop()
        }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    // 是否可以设置测量频率
    private fun setEnable(enable: Boolean) {
        // Dimming the row to half opacity shows that the interval cannot be edited while the
        // toggle is off.
        remindIntervalLayout.alpha = if (enable) 1f else 0.5f
        remindIntervalLayout.isEnabled = enable
    }
}
