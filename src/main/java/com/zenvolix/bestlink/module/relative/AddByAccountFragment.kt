/*
 * Lets the user enter a relative's phone number or email address and asks the server to send that
 * account a verification code before opening the code-entry screen. The visibility of
 * phoneNumLayout decides which mode is active. The two text watchers, the mode switch and the
 * next-step click all read it, so the shared nextStep button reflects only the visible field.
 * getCode posts the encrypted request through execute with a progress dialog and an error toast,
 * then passes the account and a mode flag to AddByAccountFillCodeFragment.
 */
package com.zenvolix.bestlink.module.relative

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.showErrorToast
import com.google.android.material.textfield.TextInputEditText
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.StringKit
import com.jstudio.jkit.UIKit
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class AddByAccountFragment : CommonFragment() {

    override fun initialize() {
        setAppBarTitle(R.string.bind_new_relative)
        // Sets the hint to the phone prompt, the same text the switch handler uses when it shows
        // the phone layout.
        requireView().findViewById<TextView>(R.id.accountHint).setText(R.string.input_relatives_phone)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        requireView().findViewById<TextView>(R.id.phoneNum).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Both watchers write the same button, so each one checks that its own layout is
                // visible before enabling it. Here the text must also pass StringKit.isPhone.
                requireView().findViewById<TextView>(R.id.nextStep).isEnabled = requireView().findViewById<View>(R.id.phoneNumLayout).visibility ==
                        View.VISIBLE && s != null && StringKit.isPhone(s.toString())
            }
        })
        requireView().findViewById<TextView>(R.id.emailAddress).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The email check only looks for an "@", so input such as "a@" already enables the
                // button.
                requireView().findViewById<TextView>(R.id.nextStep).isEnabled = requireView().findViewById<View>(R.id.emailAddressLayout).visibility ==
                        View.VISIBLE && s != null && s.toString().contains("@")
            }
        })
        requireView().findViewById<View>(R.id.switchMode).setOnClickListener {
            // Flips to whichever mode is hidden. The button state is recomputed from the text
            // already in the field being shown, because the watchers fire only on edits. A null
            // text counts as invalid.
            if (requireView().findViewById<View>(R.id.emailAddressLayout).visibility ==
                View.VISIBLE) {
                requireView().findViewById<TextView>(R.id.nextStep).isEnabled =
                    requireView().findViewById<TextInputEditText>(R.id.phoneNum).text?.toString()?.let {
                        StringKit.isPhone(it)
                    } ?: false
                requireView().findViewById<TextView>(R.id.accountHint).setText(R.string.input_relatives_phone)
                requireView().findViewById<TextView>(R.id.switchMode)
                    .setText(R.string.or_email)
                UIKit.visible(requireView().findViewById(R.id.phoneNumLayout))
                UIKit.gone(requireView().findViewById(R.id.emailAddressLayout))
            } else {
                requireView().findViewById<TextView>(R.id.nextStep).isEnabled = requireView().findViewById<TextInputEditText>(R.id.emailAddress).text?.toString()?.contains(
                    "@"
                ) ?: false
                requireView().findViewById<TextView>(R.id.accountHint).setText(R.string.input_relatives_email)
                requireView().findViewById<TextView>(R.id.switchMode)
                    .setText(R.string.or_phone)
                UIKit.gone(requireView().findViewById(R.id.phoneNumLayout))
                UIKit.visible(requireView().findViewById(R.id.emailAddressLayout))
            }
        }
        requireView().findViewById<View>(R.id.nextStep).setOnClickListener {
            // Passes true for phone mode and false for email mode, based on the same visibility
            // check used everywhere else.
            getCode(requireView().findViewById<View>(R.id.phoneNumLayout).visibility ==
                    View.VISIBLE)
        }
        requireView().findViewById<View>(R.id.bindWithDeviceImei)
            .setOnClickListener {
                startWithPop(AddByImeiFragment())
            }
    }


    private fun getCode(isPhone: Boolean) {
        // Without a stored user there is no uid to send, so nothing is requested and no dialog is
        // shown.
        val user = UserConfigMMKV.user ?: return
        execute(rxLifeScope, {
            if (isPhone) {
                // The field is read again when the request is sent, not taken from the watcher. A
                // null text leaves the block without sending anything.
                val phoneNum =
                    requireView().findViewById<TextInputEditText>(R.id.phoneNum).text?.toString()
                        ?: return@execute

                val json = hashMapOf("phone" to phoneNum, "userId" to user.uid)
                // The parsed body is discarded. Because await suspends until the call finishes,
                // the next screen opens only after the request succeeds.
                RxHttp.postEncryptJson("/family/sendSmsCode")
                    .addAll(JsonKit.parseToJson(json))
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(object : BodyParser<Any>() {})
                    .await()
                val fragment = AddByAccountFillCodeFragment::class.java.newInstance()
                // arg1 carries the phone number and arg3 true marks phone mode. The email branch
                // sends arg2 with false instead.
                fragment.arguments = bundleOf(
                    "arg1" to phoneNum,
                    "arg3" to true
                )
                start(fragment)
            } else {
                val emailAddress =
                    requireView().findViewById<TextInputEditText>(R.id.emailAddress).text?.toString()
                        ?: return@execute

                val json = hashMapOf("email" to emailAddress, "userId" to user.uid)
                // Same request shape as the SMS call, but sent to the mail-code endpoint with the
                // email key.
                RxHttp.postEncryptJson("/family/sendMailCode")
                    .addAll(JsonKit.parseToJson(json))
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(object : BodyParser<Any>() {})
                    .await()
                val fragment = AddByAccountFillCodeFragment::class.java.newInstance()
                fragment.arguments = bundleOf(
                    "arg2" to emailAddress,
                    "arg3" to false
                )
                start(fragment)
            }
        }, {
            // Any failure from the request, including the await above, ends up here as a toast,
            // and no navigation happens.
            showErrorToast(it.getErrorMsg())
        }, {
            // Shown when the request starts, and dismissed by the final callback below.
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    override fun setViewLayout() = R.layout.fragment_associate_via_account
}
