/*
 * Lets the user edit the Wi-Fi name and password sent to an F-series device. doExtra pre-fills
 * both fields from the cached F settings in DeviceConfigMMKV, and two text watchers re-evaluate
 * the save button on every edit. A save click checks both fields again and passes them to
 * commitWifiSetting. That method runs the request in rxLifeScope behind a progress dialog. After
 * the request it shows a toast, sets RESULT_OK as the fragment result and pops this screen.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.decodeUnicode
import com.zenvolix.bestlink.tools.encodeToUnicode
import com.jstudio.jkit.ToastKit

class FSeriesSetWifiFragment: CommonFragment() {

    override fun setViewLayout(): Int {
        return R.layout.fragment_f_series_set_wifi
    }

    override fun initialize() {
        setAppBarTitle(R.string.set_f_series_wifi)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        requireView().findViewById<TextView>(R.id.ssid).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // The watcher combines this field's new text with the other field's current text,
                // so the button follows both fields whichever one changed. For example, SSID
                // "Home" with an empty password leaves the button disabled.
                val save = (requireView().findViewById<TextView>(R.id.saveSetting))
                save.isEnabled =
                    s.isNullOrEmpty().not()
                        && view?.findViewById<EditText>(R.id.password)?.text.isNullOrEmpty().not()

            }
        })

        requireView().findViewById<TextView>(R.id.password).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // This mirrors the SSID watcher with the roles swapped, so typing a password
                // enables save only if an SSID is already present.
                val save = (requireView().findViewById<TextView>(R.id.saveSetting))
                save.isEnabled =
                    s.isNullOrEmpty().not()
                            && view?.findViewById<EditText>(R.id.ssid)?.text.isNullOrEmpty().not()

            }
        })

        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            val ssidText = requireView().findViewById<EditText>(R.id.ssid).text?.toString()
            val passwordText = requireView().findViewById<EditText>(R.id.password).text?.toString()
            // Both fields are checked again at click time because the button's enabled state
            // changes only in the text watchers.
            if (ssidText.isNullOrEmpty() || passwordText.isNullOrEmpty()) {
                ToastKit.show(R.string.complete_the_info)
                return@setOnClickListener
            }
            commitWifiSetting(ssidText, passwordText)
        }
    }

    override fun doExtra() {
        // The cached SSID is held in unicode-escaped form and is decoded here for display, while
        // the password is shown as stored. Missing settings leave both fields empty.
        requireView().findViewById<EditText>(R.id.ssid).setText(DeviceConfigMMKV.fSettings?.wifiName?.decodeUnicode() ?: "")
        requireView().findViewById<EditText>(R.id.password).setText(DeviceConfigMMKV.fSettings?.wifiPassword ?: "")
    }

    /**
     * The toast, result and pop sit after setWifi in the same block, so they run only if that call
     * returns normally. The progress dialog opens in onStart and closes in onFinally.
     */
    private fun commitWifiSetting(ssid: String, password: String) {
        execute(
            lifeScope = rxLifeScope,
            onError = null,
            block = {
                // The device stores the SSID in unicode-escaped form
                FSeriesNetworkService.setWifi(
                    wifiName = ssid.encodeToUnicode(),
                    wifiPwd = password
                )
                ToastKit.show(R.string.save_successful)
                setFragmentResult(
                    Activity.RESULT_OK,
                    null
                )
                pop()
            },
            onStart = {
                showProgressDialog(R.string.operating)
            },
            onFinally = {
                dismissProgressDialog()
            }
        )
    }

}
