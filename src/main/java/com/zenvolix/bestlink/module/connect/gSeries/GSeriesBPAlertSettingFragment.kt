/*
 * Lets the user choose a systolic blood pressure alert ceiling on a ruler and saves it to the
 * server. The starting value comes from the fragment argument "arg1", or 120, and is shown in both
 * a text label and the ruler. Moving the ruler updates the label as it goes. Tapping save reads
 * the ruler's current value, posts it with the user's uid, then returns RESULT_OK and pops back.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.app.Activity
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
import rxhttp.wrapper.param.RxHttpJsonParam
import android.view.View

class GSeriesBPAlertSettingFragment : CommonFragment() {

    /**
     * Falls back to 120 only when the fragment has no arguments; a bundle without "arg1" gives 0.
     */
    private val sBPMax by lazy { arguments?.getInt("arg1") ?: 120 }

    override fun initialize() {
        setAppBarTitle(R.string.blood_pressure_alert_setting)
        val alertValue: TextView = requireView().findViewById(R.id.alertValue)
        alertValue.text = sBPMax.toString()

        val alertRulerView: RulerView = requireView().findViewById(R.id.alertRulerView)
        // Ruler spans 40 to 180 in steps of 1, starting at the same value as the label.
        alertRulerView.setValue(40f, 180f, sBPMax, 1f, 10)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }

        requireView().findViewById<RulerView>(R.id.alertRulerView).setOnValueChangedListener {
            requireView().findViewById<TextView>(R.id.alertValue).text = it.toInt().toString()
        }

        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            updateBPAlertConfig()
        }
    }


    private fun updateBPAlertConfig() {
        // With no stored user, nothing is sent and no progress dialog appears.
        val user = UserConfigMMKV.user ?: return
        rxLifeScope.execute({
            val params = hashMapOf<String, Any>().apply {
                this["sbpMax"] =
                    requireView().findViewById<RulerView>(R.id.alertRulerView).currentValue.toInt()
                this["createUserUid"] = user.uid
                this["uid"] = user.uid
            }
            // Encrypted request body; the header tells the server to decrypt it
            val param = (RxHttp.postEncryptJson("/user/config/update") as RxHttpJsonParam).apply {
                addAll(JsonKit.parseToJson(params))
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }
            param.toParser(object : BodyParser<Any>() {}).await()
            ToastKit.show(R.string.save_successful)
            // The result is set before pop so the previous screen receives RESULT_OK.
            setFragmentResult(Activity.RESULT_OK, null)
            pop()
        }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_single_alert_ruler_setting
    }
}
