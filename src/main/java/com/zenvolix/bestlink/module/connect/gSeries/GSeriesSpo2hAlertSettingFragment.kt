/*
 * Shows a single low-SpO2 alert threshold on a ruler and saves it to the user's server config. The
 * threshold comes from the "arg1" argument and seeds both a text label and the ruler. Moving the
 * ruler rewrites the label. The save button posts the ruler's current value with the user's uid to
 * "/user/config/update" and waits for the reply. On success it returns RESULT_OK to the caller,
 * shows a toast and closes the page, with a progress dialog shown while the request runs.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.app.Activity
import android.widget.TextView
import android.view.View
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
import rxhttp.wrapper.param.RxHttpJsonParam

class GSeriesSpo2hAlertSettingFragment : CommonFragment() {

    /**
     * Falls back to 98.0 only when no arguments bundle is attached; a bundle without "arg1" yields
     * Bundle.getDouble's default of 0.0.
     */
    private val minSpo2Alert by lazy { arguments?.getDouble("arg1") ?: 98.0 }

    override fun initialize() {
        setAppBarTitle(R.string.spo2h_and_interval)
        requireView().findViewById<TextView>(R.id.alertName).setText(R.string.spo2h_too_low_alert)
        requireView().findViewById<TextView>(R.id.valueUnit).setText(R.string.percent)
        // The first label uses Double.toString, so 98.0 shows as "98.0", while later ruler moves
        // go through "%.1f".
        requireView().findViewById<TextView>(R.id.alertValue).text = minSpo2Alert.toString()
        requireView().findViewById<RulerView>(R.id.alertRulerView)
            .setValue(70f, 100f, minSpo2Alert.toFloat(), 0.1f, 10)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        requireView().findViewById<RulerView>(R.id.alertRulerView).setOnValueChangedListener {
            // Rounds to one decimal in the default locale, e.g. 92.37 becomes "92.4".
            requireView().findViewById<TextView>(R.id.alertValue).text = "%.1f".format(it)
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            // Without a logged-in user the click does nothing and sends no request.
            val user = UserConfigMMKV.user ?: return@setOnClickListener
            // The last two lambdas show and dismiss the progress dialog around the request block.
            execute(rxLifeScope, {
                val body = hashMapOf<String, Any>(
                    "createUserUid" to user.uid,
                    "uid" to user.uid,
                    "spo2Min" to requireView().findViewById<RulerView>(R.id.alertRulerView).getCurrentValue(),
                )
                (RxHttp.postEncryptJson("/user/config/update") as RxHttpJsonParam)
                    .addAll(JsonKit.parseToJson(body))
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(object : BodyParser<Any>() {})
                    .await()

                // Reached only after await returns without throwing, so a failed request neither
                // reports RESULT_OK nor closes the page.
                setFragmentResult(Activity.RESULT_OK, null)
                ToastKit.show(R.string.save_successful)
                pop()
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }
    }

    override fun setViewLayout() = R.layout.fragment_single_alert_ruler_setting

}
