/*
 * Edits the heart-rate monitoring settings for the user's own device or for a family member's
 * device: a measuring interval with an on/off toggle, plus high and low alert limits. The interval
 * is stored in seconds but shown and picked in minutes. The alert limits come in through the
 * fragment arguments, and the labels follow the ruler views as they move. Saving sends the
 * interval first, then posts the limits to the config endpoint. On success it returns RESULT_OK,
 * shows a toast and closes the fragment.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import android.app.Activity
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.RulerDialog
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.alwaysGetGesture
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.isNullOrZero
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.gone
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.network.BodyParser
import kotlinx.android.synthetic.main.fragment_f_series_heart_rate.*
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class KSeriesUploadHrSettingFragment : CommonFragment() {

    /**
     * The default of 70 applies only when there are no arguments at all; a bundle that lacks the
     * key makes getInt return 0.
     */
    private val maxAlertHr by lazy { arguments?.getInt("arg1") ?: 70 }
    private val minAlertHr by lazy { arguments?.getInt("arg2") ?: 70 }
    private val familyUserId by lazy { arguments?.getString("arg3") }

    override fun setViewLayout(): Int {
        return R.layout.fragment_f_series_heart_rate
    }

    override fun initialize() {
        setAppBarTitle(getString(R.string.heart_rate_menu))

        measureLayout.gone()
        // A null or empty familyUserId means the user's own device, so its own settings are read;
        // otherwise the family settings are read.
        val hrtStart = if (familyUserId.isNullOrEmpty()) {
            DeviceConfigMMKV.kSettings?.hrtstart
        } else {
            DeviceConfigMMKV.familyKSettings?.hrtstart
        }

        // The stored value is in seconds and integer division gives whole minutes, so 300 shows
        // "5" and 90 shows "1"; any value from 1 to 59 also shows "1".
        intervalTime.text = if (hrtStart.isNullOrZero().not() && hrtStart!! >= 60) {
            (hrtStart / 60).toString()
        } else {
            "1" // 如果hrtStart 没有 或者为0 就默认显示 1
        }

        // The toggle is on for any nonzero stored value, including values below 60.
        functionToggle.isChecked = hrtStart.isNullOrZero().not()
        setEnable(functionToggle.isChecked)

        // Both rulers cover 30 to 180 bpm in steps of 1.
        highValueRulerView.setValue(30f, 180f, maxAlertHr.toFloat(), 1f, 10)
        lowValueRulerView.setValue(30f, 180f, minAlertHr.toFloat(), 1f, 10)
        highAlertValue.text = maxAlertHr.toString()
        lowAlertValue.text = minAlertHr.toString()

        measureNow.gone()
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressed()
        }

        functionToggle.setOnClickListener {
            setEnable(functionToggle.isChecked)
        }

        remindIntervalLayout.setOnClickListener {
            // The picker runs from 5 to 480 minutes and starts from the minutes currently shown;
            // the chosen value is truncated to a whole number.
            RulerDialog.show(
                parentFragmentManager,
                forString(R.string.choose_interval_time),
                forString(R.string.minute),
                5F,
                480F,
                intervalTime.text.toString().toFloat(),
                1F,
                10,
                true
            ) {
                intervalTime.text = it.toInt().toString()
            }
        }

        highValueRulerView.setOnValueChangedListener {
            highAlertValue.text = it.toInt().toString()
        }
        lowValueRulerView.setOnValueChangedListener {
            lowAlertValue.text = it.toInt().toString()
        }

        highValueRulerView.alwaysGetGesture()
        lowValueRulerView.alwaysGetGesture()

        reset.setOnClickListener {
            highValueRulerView.setValue(100F)
            lowValueRulerView.setValue(60F)
        }

        saveSetting.setOnClickListener {
            val currentUser = UserConfigMMKV.user
            // If no user is stored, tapping save does nothing.
            if (currentUser != null) {
                val createUserUid = currentUser.uid

                // The uid falls back to the current user when no family id was passed;
                // createUserUid is always the current user.
                val isFamilyDevice = familyUserId.isNullOrEmpty().not()
                val uid = if (isFamilyDevice) {
                    familyUserId
                } else {
                    currentUser.uid
                }

                // interval in minutes; sent in seconds, 0 when the toggle is off
                val hrtStart = intervalTime.text.toString().toInt()

                rxLifeScope.execute(
                    {
                        // Minutes become seconds, so 5 sends 300, and 0 is sent when the toggle is
                        // off; this call runs before the limits are posted.
                        KSeriesNetworkService.setUpHeartRateFrequency(if (functionToggle.isChecked) hrtStart * 60 else 0, isFamilyDevice)
                        HashMap<String, Any?>().apply {
                            put("createUserUid", createUserUid)
                            put("uid", uid)
                            // Ruler values are truncated to whole bpm before they are sent.
                            put("heartMax", highValueRulerView.currentValue.toInt())
                            put("heartMin", lowValueRulerView.currentValue.toInt())
                        }.let { param ->
                            RxHttp
                                .postEncryptJson("/user/config/update")
                                .addAll(JsonKit.parseToJson(param))
                                .addHeader("decrypt", "1")
                                .setDecoderEnabled(true)
                                .toParser(object : BodyParser<Any>() {})
                                .await()
                        }

                        // The result is set only after both requests have returned in this block.
                        setFragmentResult(Activity.RESULT_OK, null)

                        ToastKit.show(R.string.save_successful)

                        pop()
                    },
                    null,
                    {
                        // The progress dialog is shown when the request starts and dismissed when
                        // it ends.
                        showProgressDialog(R.string.operating)
                    },
                    {
                        dismissProgressDialog()
                    }
                )

            }
        }

    }

    /**
     * The interval row is dimmed to half opacity and stops taking taps while off; nothing is
     * stored until save.
     */
    private fun setEnable(enable: Boolean) {
        remindIntervalLayout.alpha = if (enable) 1F else 0.5F
        remindIntervalLayout.isEnabled = enable
    }
}
