/*
 * Edits the minimum SpO2 alert threshold for the signed-in user or a family member on a ruler from
 * 70 to 100. The threshold is posted to the config update endpoint, and the screen returns
 * RESULT_OK and closes only after the request succeeds.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import android.app.Activity

import androidx.lifecycle.rxLifeScope

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ToastKit

import kotlinx.android.synthetic.main.fragment_k_series_spo2h_alert_setting.*

import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class KSeriesSpo2hAlertSettingFragment : CommonFragment() {
    override fun setViewLayout(): Int = R.layout.fragment_k_series_spo2h_alert_setting

    private val minSpo2Alert: Int by lazy {
        // arg1 is truncated, so 92.7 becomes 92. Bundle.getDouble gives 0.0 for a missing key, so
        // the 90 fallback applies only when there are no arguments at all.
        arguments?.getDouble("arg1")?.toInt() ?: 90
    }

    /**
     * When arg2 is absent, the save targets the signed-in user's own uid.
     */
    internal val familyUserId: String? by lazy {
        arguments?.getString("arg2")
    }

    override fun initialize() {
        setAppBarTitle(R.string.spo2h_alert_setting)
        alertValue.text = minSpo2Alert.toString()
        alertRulerView.setValue(
            70f,
            100f,
            minSpo2Alert,
            1f,
            5
        )
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        alertRulerView.setOnValueChangedListener {
            // The label truncates with toInt, so it can show less than the value that is saved.
            alertValue.text = it.toInt().toString()
        }
        reset.setOnClickListener {
            // Reset moves the ruler to the stored minSpo2h, not to the value this screen opened
            // with.
            alertRulerView.setValue(UserConfigMMKV.minSpo2h.toFloat())
        }
        saveSetting.setOnClickListener {
            // Without a stored user the save button does nothing.
            UserConfigMMKV.user?.also { user ->
                rxLifeScope.execute(
                    {
                        // createUserUid is always the signed-in user, while uid is the family
                        // member when one was passed.
                        val map =
                            hashMapOf<String, Any?>(
                                "createUserUid" to user.uid,
                                "uid" to (familyUserId ?: user.uid),
                                "spo2Min" to alertRulerView.currentValue
                            )
                        RxHttp.postEncryptJson("/user/config/update")
                            .addAll(JsonKit.parseToJson(map))
                            .addHeader("decrypt", "1")
                            .setDecoderEnabled(true)
                            .toParser(object : BodyParser<Any>() {})
                            .await()
                        // Reached only when await returns normally. A thrown request error skips
                        // the result, the toast and pop, so the screen stays open.
                        setFragmentResult(Activity.RESULT_OK, null)
                        ToastKit.show(R.string.save_successful)
                        pop()
                    },
                    onStart = {
                        showProgressDialog(R.string.operating)
                    },
                    onFinally = { dismissProgressDialog() }
                )
            }
        }
    }
}
