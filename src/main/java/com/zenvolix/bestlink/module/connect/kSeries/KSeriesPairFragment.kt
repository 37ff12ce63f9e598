/*
 * Lets the user bind a device by typing or scanning its IMEI and giving it a name. The device
 * record comes in through the fragment arguments, and doExtra fills the two fields from it. A scan
 * result arrives in onResolveScanImeiNumber. The next-step button checks both fields and fetches
 * the user's match list. It then writes the typed values into the same record, binds it, and opens
 * MyDeviceActivity before finishing the host activity.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.HandleScanResultCommonFragment
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.module.connect.MyDeviceActivity
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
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

class KSeriesPairFragment : HandleScanResultCommonFragment() {

    /**
     * Read once, on first use, from the "arg1" argument. When it is null, the next-step request
     * ends early and the help link uses its fixed fallback page.
     */
    private val deviceInfo by lazy { arguments?.getParcelable<PlatformSupportDevice>("arg1") }

    override fun initialize() {
        setAppBarTitle(R.string.bind_by_device_id)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        // The end icon starts a scan. The scanned number comes back through
        // onResolveScanImeiNumber rather than from this call.
        requireView().findViewById<TextInputLayout>(R.id.imeiLayout).setEndIconOnClickListener {
            scanToAddDevice()
        }

        requireView().findViewById<TextView>(R.id.remarkText)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                // Any edit clears the name error left by a failed next-step check, so the message
                // goes away as soon as the user starts typing.
                override fun afterTextChanged(s: Editable?) {
                    requireView().findViewById<TextInputLayout>(R.id.remarkLayout).error = null
                }
            })
        requireView().findViewById<TextView>(R.id.imeiText)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                // Clears the IMEI error on any edit, including the setText done by a scan.
                override fun afterTextChanged(s: Editable?) {
                    requireView().findViewById<TextInputLayout>(R.id.imeiLayout).error = null
                }
            })

        // The name is checked before the IMEI, so a tap with both fields empty shows only the name
        // error.
        requireView().findViewById<View>(R.id.nextStep).setOnClickListener {
            if (requireView().findViewById<TextInputEditText>(R.id.remarkText).text.isNullOrEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.remarkLayout)
                    .error = forString(R.string.plz_fill_device_name)
                return@setOnClickListener
            }
            if (requireView().findViewById<TextInputEditText>(R.id.imeiText).text.isNullOrEmpty()) {
                requireView().findViewById<TextInputLayout>(R.id.imeiLayout)
                    .error = forString(R.string.plz_fill_imei)
                return@setOnClickListener
            }
            // The progress dialog opens in onStart and is dismissed in onFinally.
            rxLifeScope.execute(onStart = {
                showProgressDialog(R.string.operating)
            }, onFinally = {
                dismissProgressDialog()
            }, block = {
                val device = deviceInfo ?: return@execute
                val matchList = RxHttp.getEncrypt("/user/device/getUserMatch").apply {
                    addAll(
                        hashMapOf(
                            "uid" to UserConfigMMKV.user?.uid
                        )
                    )
                    addHeader("decrypt", "1")
                    setDecoderEnabled(true)
                }
                    .toParser(object : BodyArrayParser<PlatformSupportDevice>() {})
                    .await()
                device.imei = requireView().findViewById<TextInputEditText>(R.id.imeiText).text.toString()
                device.name = requireView().findViewById<TextInputEditText>(R.id.remarkText).text.toString()
                if (!KSeriesNetworkService.bindDevice(device)) {
                    showErrorToast(R.string.connect_failed)
                    return@execute
                }
                showIconToast(R.string.connect_success, R.drawable.ic_done)
                checkBindDeviceActiveStatus(device.imei)
                // Only an IMEI missing from the user's match list opens the device list with "arg1" set
                if (matchList.any { it.imei == device.imei }) {
                    startActivity(
                        Intent(supportActivity, MyDeviceActivity::class.java)
                    )
                } else {
                    startActivity(
                        Intent(supportActivity, MyDeviceActivity::class.java).apply {
                            putExtra("arg1", true)
                        }
                    )
                }
                supportActivity.finish()
            })
        }
        requireView().findViewById<View>(R.id.getHelpTips).setOnClickListener {
            // Uses the device's own help link when the argument has one, otherwise a fixed article
            // page.
            WebActivity.loadUrl(
                supportActivity,
                deviceInfo?.helpLink ?: "https://information.vendor.example/news/detail.html?articleDuid=5eaa16b874144e07b8afd5a929f76031"
            )
        }
    }

    override fun doExtra() {
        // Prefills the form from the argument. The name is preferred over deviceName: a name of ""
        // with deviceName "K1" gives "K1", and both null gives "".
        deviceInfo?.let { info ->
            requireView().findViewById<TextInputEditText>(R.id.remarkText).setText(
                if (info.name.isNullOrEmpty().not()) info.name else info.deviceName ?: ""
            )
            // An empty or null IMEI leaves the field as it is, so text already typed or scanned is
            // not replaced with blank.
            if (info.imei.isNullOrEmpty().not()) {
                requireView().findViewById<TextInputEditText>(R.id.imeiText).setText(info.imei)
            }
        }
    }

    /**
     * Replaces any typed IMEI with the scanned one. This also fires the IMEI watcher, which clears
     * the field's error.
     */
    override fun onResolveScanImeiNumber(imeiNumber: String) {
        requireView().findViewById<TextInputEditText>(R.id.imeiText).setText(imeiNumber)
    }

    override fun setViewLayout(): Int = R.layout.fragment_f_series_bind
}
