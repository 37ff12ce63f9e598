/*
 * A screen for binding a device by its IMEI, typed or scanned, and a user-chosen name. doExtra
 * fills the fields from the device passed in the arguments. The next-step button checks both
 * fields, fetches the user's current device list, and writes the entered values into that device
 * object. It then calls FSeriesNetworkService.bindDevice. On success it opens MyDeviceActivity,
 * adding an extra only when the IMEI was not in the fetched list, and finishes the host activity.
 * Text watchers clear each field's error as soon as it is edited.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.HandleScanResultCommonFragment
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.MyDeviceActivity
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.network.BodyArrayParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.checkBindDeviceActiveStatus
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.showErrorToast
import com.zenvolix.bestlink.tools.showIconToast
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class FSeriesPairFragment : HandleScanResultCommonFragment() {

    /**
     * Read lazily from the "arg1" argument and null when absent, in which case prefill is skipped
     * and the bind step stops silently after validation.
     */
    private val deviceInfo by lazy { arguments?.getParcelable<PlatformSupportDevice>("arg1") }

    override fun initialize(){
        this.setAppBarTitle(R.string.bind_by_device_id)
    }

    override fun bindEvent(){
        this.requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            this.supportActivity.onBackPressed()
        }

        // The IMEI field's end icon starts a scan, whose result comes back through
        // onResolveScanImeiNumber.
        this.requireView().findViewById<TextInputLayout>(R.id.imeiLayout).setEndIconOnClickListener {
            this.scanToAddDevice()
        }

        this.requireView().findViewById<TextView>(R.id.remarkText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {}

            // Any edit removes the name error set by the next-step check.
            override fun afterTextChanged(s: Editable?) {
                this@FSeriesPairFragment.requireView().findViewById<TextInputLayout>(R.id.remarkLayout).error = null
            }
        })

        this.requireView().findViewById<TextView>(R.id.imeiText).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Any edit removes the IMEI error set by the next-step check.
            override fun afterTextChanged(s: Editable?) {
                this@FSeriesPairFragment.requireView().findViewById<TextInputLayout>(R.id.imeiLayout).error = null
            }
        })

        this.requireView().findViewById<View>(R.id.nextStep).setOnClickListener {
            // The name is checked before the IMEI, so with both empty only the name error shows on
            // a given tap.
            if (this.requireView().findViewById<TextInputEditText>(R.id.remarkText).text.isNullOrEmpty()){
                this.requireView().findViewById<TextInputLayout>(R.id.remarkLayout).error = forString(R.string.plz_fill_device_name)
                return@setOnClickListener
            }

            if (this.requireView().findViewById<TextInputEditText>(R.id.imeiText).text.isNullOrEmpty()) {
                this.requireView().findViewById<TextInputLayout>(R.id.imeiLayout).error = forString(R.string.plz_fill_imei)
                return@setOnClickListener
            }

            // Runs the bind work in the lifecycle scope, with no error handler and with the two
            // trailing callbacks showing and dismissing the progress dialog.
            this.rxLifeScope.execute({

                val deviceInfo = this@FSeriesPairFragment.deviceInfo ?: return@execute

                // devices already bound to the current user, used to tell a new binding apart
                val userDeviceList = RxHttp.getEncrypt("/user/device/getUserMatch").apply {
                    addAll(hashMapOf("uid" to UserConfigMMKV.user?.uid))
                    addHeader("decrypt", "1")
                    setDecoderEnabled(true)
                }
                    .toParser(object : BodyArrayParser<PlatformSupportDevice>() {})
                    .await()

                // The entered text overwrites fields on the argument object itself, so the same
                // instance is sent to bindDevice.
                deviceInfo.imei = this@FSeriesPairFragment.requireView().findViewById<TextInputEditText>(R.id.imeiText).text.toString()
                deviceInfo.name = this@FSeriesPairFragment.requireView().findViewById<TextInputEditText>(R.id.remarkText).text.toString()

                // A false result shows a failure toast and keeps the user on this screen with
                // their input intact.
                if (!FSeriesNetworkService.bindDevice(deviceInfo)) {
                    showErrorToast(R.string.connect_failed)
                    return@execute
                }

                showIconToast(R.string.connect_success, R.drawable.ic_done)
                checkBindDeviceActiveStatus(deviceInfo.imei)

                // The list was fetched before binding, so this reflects the state beforehand. For
                // example, if it already holds IMEI X and X is entered, exist is true and no extra
                // is sent. A new IMEI gets "arg1" = true.
                val exist = userDeviceList.any {
                    it.imei == deviceInfo.imei
                }

                if (exist) {
                    this@FSeriesPairFragment.startActivity(Intent(this@FSeriesPairFragment.supportActivity, MyDeviceActivity::class.java))
                } else {
                    this@FSeriesPairFragment.startActivity(Intent(this@FSeriesPairFragment.supportActivity, MyDeviceActivity::class.java).apply {
                        putExtra("arg1", true)
                    })
                }

                // Finishing the host removes the pairing screen from the back stack after a
                // successful bind.
                this@FSeriesPairFragment.supportActivity.finish()

            }, null, {
                this@FSeriesPairFragment.showProgressDialog(R.string.operating)
            }, {
                this@FSeriesPairFragment.dismissProgressDialog()
            })
        }

        this.requireView().findViewById<View>(R.id.getHelpTips).setOnClickListener {
            // Falls back to a fixed article page when the device has no help link.
            val url = this.deviceInfo?.helpLink ?: "https://information.example/news/detail.html?articleDuid=5eaa16b874144e07b8afd5a929f76031"
            WebActivity.loadUrl(this.supportActivity, url)
        }
    }

    override fun doExtra(){
        this.deviceInfo?.let {
            // A non-empty name wins, then deviceName, then an empty string.
            this.requireView().findViewById<TextInputEditText>(R.id.remarkText).setText(if (it.name.isNullOrEmpty()) it.deviceName ?: "" else it.name)
            // An empty IMEI leaves the field as it is rather than clearing it.
            if (!it.imei.isNullOrEmpty()) {
                this.requireView().findViewById<TextInputEditText>(R.id.imeiText).setText(it.imei)
            }
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_f_series_bind
    }

    override fun onResolveScanImeiNumber(imeiNumber: String) {
        // Replacing the text also fires the IMEI watcher, which clears any pending IMEI error.
        this.requireView().findViewById<TextInputEditText>(R.id.imeiText).setText(imeiNumber)
    }
}
