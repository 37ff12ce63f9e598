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
import rxhttp.wrapper.param.RxHttp
import rxhttp.toParser

/**
 * Lets the user give a relative's phone number or email address, asks the server to send that
 * contact a code, and then opens AddByImeiPhoneCodeFragment with the entered contact and this
 * fragment's own arguments.
 */
class AddByImeiBindPhoneFragment : CommonFragment() {

    /**
     * Read lazily from the "arg1" argument and passed on unchanged as "arg1" to the next fragment;
     * it is null when the argument is absent.
     */
    private val imei by lazy {
        arguments?.getString("arg1")
    }

    /**
     * Read lazily from the "arg2" argument and forwarded as "arg2" in the same way as imei.
     */
    private val nickname by lazy {
        arguments?.getString("arg2")
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_associate_via_account
    }

    override fun bindEvent() {
        getView()?.findViewById<View>(R.id.collapseAppBarLeftButton)?.setOnClickListener {
            supportActivity.onBackPressed()
        }
        // Both input watchers set the same nextStep button, so each one also checks that its own
        // layout is visible. Otherwise text changing in the hidden field could enable the button
        // for the wrong mode.
        val phoneNumInputView = getView()?.findViewById<TextView>(R.id.phoneNum)
        phoneNumInputView?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // The button is enabled only when phone mode is showing and the text passes
                // StringKit.isPhone; a null or invalid number disables it.
                view?.findViewById<TextView>(R.id.nextStep)?.isEnabled =
                        (view?.findViewById<View>(R.id.phoneNumLayout)?.visibility == View.VISIBLE)
                        && (s != null && StringKit.isPhone(s.toString()))
            }

        })
        val emailAddress = getView()?.findViewById<TextView>(R.id.emailAddress)
        emailAddress?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The email check only looks for an "@" character, so an input such as "a@"
                // enables the button.
                view?.findViewById<TextView>(R.id.nextStep)?.isEnabled =
                        (view?.findViewById<View>(R.id.emailAddressLayout)?.visibility == View.VISIBLE)
                        && s != null && s.toString().contains("@")
            }
        })
        getView()?.findViewById<View>(R.id.switchMode)?.setOnClickListener {
            // Phone mode is assumed whenever the email layout is not visible. A click therefore
            // switches to whichever mode is currently hidden.
            val isShowingPhoneMode = view?.findViewById<View>(R.id.emailAddressLayout)?.visibility != View.VISIBLE
            if (isShowingPhoneMode) {
                // The watchers fire only when text changes, so switching modes recomputes the
                // enabled state from the text already in the newly shown field.
                view?.findViewById<TextView>(R.id.nextStep)?.isEnabled = emailAddress?.text?.toString()?.contains("@") == true
                view?.findViewById<TextView>(R.id.accountHint)?.setText(R.string.input_relatives_email_plz)
                view?.findViewById<TextView>(R.id.switchMode)?.setText(R.string.or_phone)
                UIKit.gone(requireView().findViewById<View>(R.id.phoneNumLayout))
                UIKit.visible(requireView().findViewById<View>(R.id.emailAddressLayout))
            } else {
                view?.findViewById<TextView>(R.id.nextStep)?.isEnabled =
                        phoneNumInputView?.text?.toString()?.let { StringKit.isPhone(it) } == true
                view?.findViewById<TextView>(R.id.accountHint)?.setText(R.string.input_relatives_phone_plz)
                view?.findViewById<TextView>(R.id.switchMode)?.setText(R.string.or_email)
                UIKit.visible(requireView().findViewById<View>(R.id.phoneNumLayout))
                UIKit.gone(requireView().findViewById<View>(R.id.emailAddressLayout))
            }
        }
        view?.findViewById<View>(R.id.nextStep)?.setOnClickListener {
            // Here the mode is read from the phone layout's visibility. The switchMode handler
            // keeps the phone and email layouts opposite, so both checks agree.
            val isShowingPhoneMode = view?.findViewById<View>(R.id.phoneNumLayout)?.visibility == View.VISIBLE
            getCode(isShowingPhoneMode)
        }
    }

    /**
     * With no stored user it returns without a request or any message. The phone and email
     * branches differ only in endpoint, body field and forwarded argument.
     */
    private fun getCode(isPhone: Boolean) {
        val user = UserConfigMMKV.user ?: return
        // The four lambdas passed to execute are the request body, the error handler (a toast),
        // the start step (show the progress dialog) and the end step (dismiss it).
        rxLifeScope.execute({
            if (isPhone) {
                // If the view is gone or the text is null, the block ends early and no request is
                // sent.
                val phoneNum = view?.findViewById<TextInputEditText>(R.id.phoneNum)?.text?.toString() ?: return@execute
                val param = hashMapOf(
                    "phone" to phoneNum,
                    "userId" to user.uid
                )
                // The call suspends on await; the next screen is started only after the request
                // completes without throwing, and a thrown error goes to the toast handler
                // instead.
                RxHttp.postEncryptJson("/family/sendSmsCode")
                        .addAll(JsonKit.parseToJson(param))
                        .addHeader("decrypt", "1")
                        .setDecoderEnabled(true)
                        .toParser(object : BodyParser<Any>() {})
                        .await()

                // arg5 tells the code screen which channel was used: true with the phone in arg3,
                // false with the email in arg4.
                start(AddByImeiPhoneCodeFragment::class.java.newInstance().apply {
                    arguments = bundleOf(
                            "arg1" to imei,
                            "arg2" to nickname,
                            "arg3" to phoneNum,
                            "arg5" to true,
                    )
                })
            } else {
                val emailAddress = view?.findViewById<TextInputEditText>(R.id.emailAddress)?.text?.toString() ?: return@execute
                val param = hashMapOf(
                        "email" to emailAddress,
                        "userId" to user.uid
                )
                RxHttp.postEncryptJson("/family/sendMailCode")
                        .addAll(JsonKit.parseToJson(param))
                        .addHeader("decrypt", "1")
                        .setDecoderEnabled(true)
                        .toParser(object : BodyParser<Any>() {})
                        .await()
                start(AddByImeiPhoneCodeFragment::class.java.newInstance().apply {
                    arguments = bundleOf(
                            "arg1" to imei,
                            "arg2" to nickname,
                            "arg4" to emailAddress,
                            "arg5" to false,
                    )
                })
            }
        }, {
            showErrorToast(it.getErrorMsg())
        }, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    override fun initialize() {
        setAppBarTitle(R.string.need_relatives_phone_to_bind)
        getView()?.findViewById<TextView>(R.id.accountHint)?.setText(R.string.input_relatives_phone_plz)
        // bindWithDeviceImei is hidden, and the hint is set to the phone prompt to match the
        // phone-mode labels used by switchMode.
        UIKit.gone(requireView().findViewById<View>(R.id.bindWithDeviceImei))
    }
}
