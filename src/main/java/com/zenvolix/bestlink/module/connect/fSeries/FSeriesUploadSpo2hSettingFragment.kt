/*
 * Lets the user turn periodic SpO2 measurement on or off, pick its interval in minutes and set the
 * low-SpO2 alert threshold, then saves the interval to the device and the threshold to the server.
 * A non-empty familyUserId from the arguments switches to the family member's stored settings and
 * to family mode in FSeriesNetworkService calls. initialize fills the views from the arguments and
 * DeviceConfigMMKV, and bindEvent wires the listeners. Saving converts minutes to seconds, awaits
 * the device call and then the config update, and only then returns RESULT_OK and pops.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.view.View
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.RulerDialog
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.gone
import com.jstudio.jkit.isNullOrZero
import kotlinx.android.synthetic.main.fragment_f_series_spo2h.*
import kotlinx.android.synthetic.main.fragment_f_series_spo2h.view.*
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class FSeriesUploadSpo2hSettingFragment : CommonFragment() {
    /**
     * The Double argument is truncated to Int, and 90 is used when the argument is missing.
     */
    private val minSpo2Alert by lazy { arguments?.getDouble("arg1")?.toInt() ?: 90 }
    internal val familyUserId by lazy { arguments?.getString("arg2") }
    private val familyDeviceAlias by lazy { arguments?.getString("arg3") }

    override fun setViewLayout() = R.layout.fragment_f_series_spo2h

    override fun initialize() {
        setAppBarTitle(R.string.spo2h_and_interval)

        // The interval comes from the family settings only when a family user id was passed.
        val intervalTime = if (familyUserId.isNullOrEmpty())
            DeviceConfigMMKV.fSettings?.oxstart
        else
            DeviceConfigMMKV.familyFSettings?.oxstart

        // stored in seconds, shown in minutes with at least 10
        intervalTime.apply {
            if (isNullOrZero(this))
                requireView().intervalTime.text = "10"
            else {
                // Integer division is used, so 1800 s shows "30" and 630 s shows "10". Any value
                // under 600 s, such as 300, is raised to 10.
                if (this!! >= 600)
                    requireView().intervalTime.text = "${this / 60}"
                else
                    requireView().intervalTime.text = "10"
            }
        }
        // The toggle is on only for a stored non-null, non-zero interval. setEnable then dims and
        // disables the interval row to match.
        requireView().functionToggle.isChecked = !isNullOrZero(intervalTime)
        setEnable(requireView().functionToggle.isChecked)

        requireView().alertRulerView.setValue(70F, 100F, minSpo2Alert.toFloat(), 1F, 5)
        requireView().alertValue.text = "$minSpo2Alert"

        // The interval row is hidden when the alias contains "f6" in any case. It is also hidden
        // for a bound F6 model outside family mode.
        requireView().remindIntervalLayout.visibility = if (familyDeviceAlias?.contains("f6", true) != true) {
            if (DeviceConfigMMKV.isF6SeriesModelBound()) {
                if (familyUserId.isNullOrEmpty()) View.GONE else View.VISIBLE
            } else {
                View.VISIBLE
            }
        } else View.GONE
        requireView().measureNow.gone()
    }

    @SuppressLint("SetTextI18n")
    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { supportActivity.onBackPressed() }

        functionToggle.setOnClickListener {
            setEnable(functionToggle.isChecked)
        }

        remindIntervalLayout.setOnClickListener {
            // Choices run from 10 to 480 minutes in steps of 10, starting from the shown value.
            // The result is truncated to Int before display.
            RulerDialog.show(
                parentFragmentManager, forString(R.string.choose_interval_time),
                forString(R.string.minute),
                10f, 480f, intervalTime.text.toString().toFloat(),
                10f, 6,
                true
            ) { intervalTime.text = it.toInt().toString() }
        }

        alertRulerView.setOnValueChangedListener {
            alertValue.text = "${it.toInt()}"
        }

        // Resets only the ruler to the stored minSpo2h. alertValue follows through the change
        // listener.
        reset.setOnClickListener {
            alertRulerView.setValue(UserConfigMMKV.minSpo2h.toFloat())
        }

        saveSetting.setOnClickListener {
            // Nothing is sent when no user is stored.
            UserConfigMMKV.user?.let { user ->
                val interVal = intervalTime.text.toString().toInt()
                val isFamilyMode = !familyUserId.isNullOrEmpty()
                rxLifeScope.execute({
                    // Turning the toggle off sends 0. For example, 30 minutes becomes 1800 s,
                    // which initialize reads back as 30.
                    val frequency = if (functionToggle.isChecked) interVal * 60 else 0
                    FSeriesNetworkService.setUpSpo2hFrequency(frequency, isFamilyMode)

                    val params = HashMap<String, Any?>()
                    params["createUserUid"] = user.uid
                    // uid picks whose config changes, while createUserUid is always the logged-in
                    // user.
                    params["uid"] = if (isFamilyMode) familyUserId else user.uid
                    params["spo2Min"] = alertRulerView.currentValue.toDouble()
                    RxHttp.postEncryptJson("/user/config/update")
                        .addAll(JsonKit.parseToJson(params))
                        .addHeader("decrypt", "1")
                        .setDecoderEnabled(true)
                        .toParser(object : BodyParser<Any>() {})
                        .await()

                    // Reached only after both awaited calls return without throwing.
                    setFragmentResult(RESULT_OK, null)
                    ToastKit.show(R.string.save_successful)
                    pop()
                }, null, {
                    showProgressDialog(R.string.operating)
                }, {
                    dismissProgressDialog()
                })
            }
        }
        measureNow.setOnClickListener {
            rxLifeScope.execute({
                // Sends a frequency of 1 instead of an interval in seconds.
                FSeriesNetworkService.setUpSpo2hFrequency(1,!familyUserId.isNullOrEmpty())
                ToastKit.show(R.string.com_response_tip_measure)
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }
    }

    /**
     * Disabling the row also stops it from opening the RulerDialog.
     */
    private fun setEnable(enable: Boolean) {
        requireView().remindIntervalLayout.alpha = if (enable) {
            1f
        } else {
            0.5f
        }
        requireView().remindIntervalLayout.isEnabled = enable
    }
}
