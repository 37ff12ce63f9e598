/*
 * Collects a device identifier and a relation label, checks with the server that the device
 * exists, and then opens the phone-binding page with both values. `initialize` must run before
 * `bindEvent`, because it creates the relationship adapter that `bindEvent` attaches a click
 * handler to. `bindEvent` wires up the scan icon, the watchers that clear field errors, the
 * relation suggestions and the navigation buttons. The identifier can be typed in, or filled in by
 * the scan callback that the base class invokes; `associateRelative` checks both fields before it
 * sends any request.
 */
package com.zenvolix.bestlink.module.relative

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.HandleScanResultCommonFragment
import com.zenvolix.bestlink.entity.DeviceModelInfo
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.module.relative.SetRelativeRelationFragment.Companion.RelationshipAdapter
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.forString
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.RxHttpNoBodyParam

class AddByImeiFragment : HandleScanResultCommonFragment() {

    /**
     * Assigned in `initialize` and read by the item-click handler in `bindEvent`, so reading it
     * before `initialize` throws.
     */
    private lateinit var adapter: RelationshipAdapter

    override fun initialize() {
        setAppBarTitle(R.string.add_by_device_id)

        adapter = RelationshipAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.aliasList).adapter = adapter
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        requireView().findViewById<TextInputLayout>(R.id.imeiLayout)
            .setEndIconOnClickListener { scanToAddDevice() }
        requireView().findViewById<TextView>(R.id.imeiText)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // Any edit clears the message set by `associateRelative`, so a stale "please
                    // fill" error does not stay after the user types.
                    requireView().findViewById<TextInputLayout>(R.id.imeiLayout).error = null
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        requireView().findViewById<TextView>(R.id.relationText)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    requireView().findViewById<TextInputLayout>(R.id.relationLayout).error = null
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        // Picking a suggested relation copies its text into the relation field, and that field's
        // watcher then clears any relation error.
        adapter.setOnItemClickBlock { _, pos, _ ->
            val relative = adapter.getItem(pos)
            requireView().findViewById<TextInputEditText>(R.id.relationText)
                .setText(relative.relationShip)
        }
        requireView().findViewById<View>(R.id.nextStep).setOnClickListener {
            associateRelative()
        }
        requireView().findViewById<View>(R.id.bindWithMobile).setOnClickListener {
            startWithPop(AddByAccountFragment())
        }
        requireView().findViewById<View>(R.id.getHelpTips).setOnClickListener {
            WebActivity.loadUrl(
                supportActivity,
                "https://info.example/news/detail.html?articleDuid=5eaa16b874144e07b8afd5a929f76031"
            )
        }
    }

    private fun associateRelative() {
        // A null `Editable` yields null here, so `isNullOrEmpty` below treats a missing text and
        // an empty text the same way.
        val imei = requireView().findViewById<TextInputEditText>(R.id.imeiText).text?.toString()
        val nickname =
            requireView().findViewById<TextInputEditText>(R.id.relationText).text?.toString()
        // Only the first empty field is flagged, because each check returns. For example, with
        // both fields blank only the identifier error appears.
        if (imei.isNullOrEmpty()) {
            requireView().findViewById<TextInputLayout>(R.id.imeiLayout).error =
                R.string.plz_fill_imei.forString()
            return
        }
        if (nickname.isNullOrEmpty()) {
            requireView().findViewById<TextInputLayout>(R.id.relationLayout).error =
                R.string.plz_fill_relation.forString()
            return
        }
        rxLifeScope.execute({
            // Query the device by IMEI; the next page opens only if the request succeeds
            val params = hashMapOf("uuid" to imei)
            (RxHttp.getEncrypt("/device/getInfoByUuid") as RxHttpNoBodyParam)
                .apply {
                    addAll(params)
                    addHeader("decrypt", "1")
                    setDecoderEnabled(true)
                }
                .toParser(object : BodyDataParser<DeviceModelInfo>() {})
                .await()

            start(
                AddByImeiBindPhoneFragment().apply {
                    // Both values are handed on as fragment arguments under the keys `arg1` and
                    // `arg2`.
                    arguments = bundleOf("arg1" to imei, "arg2" to nickname)
                }
            )
        }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    override fun onResolveScanImeiNumber(imeiNumber: String) {
        // Overwrites whatever was typed, and the watcher on this field clears its error.
        requireView().findViewById<TextInputEditText>(R.id.imeiText).setText(imeiNumber)
    }

    override fun setViewLayout() = R.layout.fragment_associate_via_imei
}
