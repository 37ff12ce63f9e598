/*
 * Shows a ruler for choosing the sbpMax alert limit and saves the choice to the server for the
 * signed-in user or for a family member. The ruler is the single source of the value: the label
 * mirrors it, reset moves it to the stored limit, and save reads it again. Saving posts an
 * encrypted JSON body, reports RESULT_OK and closes the screen.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.view.RulerView
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ToastKit
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class KSeriesBPAlertSettingFragment : CommonFragment() {

    private val bpMax by lazy {
        // The 120 default applies only when there are no arguments at all; a bundle without "arg1"
        // makes getInt return 0.
        arguments?.getInt("arg1") ?: 120
    }

    val familyUserId: String? by lazy {
        arguments?.getString("arg2")
    }

    override fun initialize() {
        setAppBarTitle(R.string.bp_alert_setting)
        requireView().findViewById<RulerView>(R.id.alertRulerView).apply {
            setValue(40.0f, 180.0f, bpMax, 1.0f, 10)
        }
        requireView().findViewById<TextView>(R.id.alertValue).apply {
            // The label starts from the ruler's value cut down to a whole number, so 119.7 shows
            // as 119.
            text = requireView().findViewById<RulerView>(R.id.alertRulerView).getCurrentValue().toInt().toString()
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        requireView().findViewById<RulerView>(R.id.alertRulerView).setOnValueChangedListener { value: Float ->
            requireView().findViewById<TextView>(R.id.alertValue).apply {
                text = value.toInt().toString()
            }
        }
        requireView().findViewById<View>(R.id.reset).setOnClickListener {
            requireView().findViewById<RulerView>(R.id.alertRulerView).setValue(UserConfigMMKV.getMaxSBp().toFloat())
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            // Without a signed-in user the save button does nothing.
            UserConfigMMKV.getUser()?.let { user ->
                rxLifeScope.execute({
                    val parser = object : BodyParser<Any>() {}
                    val params = hashMapOf<String, Any?>()
                    // The saved limit is truncated the same way as the label, so the server gets
                    // exactly the number the user sees.
                    params["sbpMax"] = requireView().findViewById<RulerView>(R.id.alertRulerView).getCurrentValue().toInt()
                    params["createUserUid"] = user.uid
                    // Without a family member the setting applies to the signed-in user
                    params["uid"] = if (familyUserId.isNullOrEmpty()) user.uid else familyUserId

                    RxHttp.postEncryptJson("/user/config/update")
                        .addAll(JsonKit.parseToJson(params))
                        .addHeader("decrypt", "1")
                        .setDecoderEnabled(true)
                        .toParser(parser)
                        .await()
                    // This runs only after await returns, so a failed request neither reports
                    // RESULT_OK nor pops the screen.
                    setFragmentResult(Activity.RESULT_OK, null)
                    ToastKit.show(R.string.save_successful)
                    pop()
                }, null, {
                    // The progress dialog is shown before the request and dismissed by the final
                    // callback.
                    showProgressDialog(R.string.operating)
                }, {
                    dismissProgressDialog()
                })
            }
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_k_series_bp_alert_setting
    }
}
