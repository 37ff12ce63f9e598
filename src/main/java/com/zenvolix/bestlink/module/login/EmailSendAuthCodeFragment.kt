/*
 * Lets the user request an email verification code, type it in, and then moves on to the next
 * screen. On first display, doExtra requests a code and focuses the code input; the resend button
 * repeats the same request. When the input reports completion, authNext picks a path by action.
 * For 14 it opens SetOrChangePwdFragment with the typed code. For any other value it has the
 * server check the code against the email, then opens EmailSetPasswordFragment. action and
 * emailAddress are read lazily from the arguments bundle under "arg1" and "arg2".
 */
package com.zenvolix.bestlink.module.login

import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.module.home.personal.SetOrChangePwdFragment
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.HttpKit
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.network.getRequest
import com.zenvolix.bestlink.network.postRequest
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.showErrorToast
import com.zenvolix.bestlink.view.VerificationAction
import com.jstudio.jkit.UIKit
import kotlinx.android.synthetic.main.fragment_send_and_auth_code.*
import rxhttp.toParser

class EmailSendAuthCodeFragment : CommonFragment() {
    /**
     * Falls back to 12 only when there is no arguments bundle; a bundle that lacks "arg1" gives
     * getInt's default of 0.
     */
    private val action: Int by lazy {
        arguments?.getInt("arg1") ?: 12
    }
    /**
     * May be null; it is sent as-is in both requests and shown as the send destination.
     */
    private val emailAddress: String? by lazy {
        arguments?.getString("arg2")
    }

    override fun setViewLayout(): Int = R.layout.fragment_send_and_auth_code
    override fun initialize() {
        setAppBarTitle(R.string.input_auth_code)
        sendCode.setTextBefore(forString(R.string.get_code_again))
    }

    override fun bindEvent() {
        collapseAppBarLeftButton.setOnClickListener { pop() }
        codeVerificationLayout.setOnVerificationCodeChangedListener(object :
            VerificationAction.OnVerificationCodeChangedListener {
            override fun onVerCodeChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Runs once every code cell is filled; the keyboard is hidden only when the host is a
            // CommonActivity, but authNext runs either way.
            override fun onInputCompleted(s: CharSequence?) {
                (supportActivity as? CommonActivity)?.let {
                    UIKit.hideKeyboard(it, codeVerificationLayout)
                }
                authNext()
            }

        })

        sendCode.setOnClickListener {
            getCode()
        }
    }

    override fun doExtra() {
        getCode()
        // Posting delays focus and the keyboard until the view has been laid out, since requesting
        // them earlier may not bring the keyboard up.
        codeVerificationLayout.post {
            codeVerificationLayout.requestFocus()
            UIKit.showKeyboard(supportActivity, codeVerificationLayout)
        }
    }

    private fun getCode() {
        // The first lambda sends the request and then updates the UI, the second handles failure,
        // and the third and fourth show and dismiss the progress dialog around the call.
        rxLifeScope.execute({
            postRequest("/user/login/sendMailCode", hashMapOf("email" to emailAddress))
                .setAssemblyEnabled(false)
                .addHeader("appId", "YOUR_APP_ID")
                .addHeader("appSecret", "YOUR_APP_SECRET")
                .addHeader("country", HttpKit.currentCountry)
                .addHeader("deviceFlag", "e")
                .addHeader("lang", HttpKit.currentLanguage)
                .addHeader("version", HttpKit.appVersionName)
                .toParser(object : BodyParser<String>() {}).await()
            // Reached only after await returns; the button then counts down while disabled, so a
            // new code cannot be requested at once.
            codeSentDestination.text = emailAddress
            UIKit.visible(codeSentHint)
            UIKit.visible(codeSentDestination)
            sendCode.startTimer()
            sendCode.isEnabled = false
        }, {
            // On failure the button returns to its resendable state so the user can retry.
            sendCode.reset()
            showErrorToast(it.getErrorMsg())
        }, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    private fun authNext() {
        if (action == 14) {
            setOrChangeEmail()
        } else {
            setPassword()
        }
    }

    private fun setPassword() {
        rxLifeScope.execute({
            // A null text sends a null verifyCode.
            val code = codeVerificationLayout.text?.toString()
            getRequest(
                "/user/login/mailCodeVerify",
                hashMapOf("email" to emailAddress, "verifyCode" to code)
            )
                .setAssemblyEnabled(false)
                .addHeader("appId", "YOUR_APP_ID")
                .addHeader("appSecret", "YOUR_APP_SECRET")
                .addHeader("country", HttpKit.currentCountry)
                .addHeader("deviceFlag", "e")
                .addHeader("lang", HttpKit.currentLanguage)
                .addHeader("version", HttpKit.appVersionName)
                .toParser(object : BodyParser<String>() {}).await()
            // Runs only after the server accepts the code; action is passed on so the next screen
            // gets the same mode.
            start(
                (EmailSetPasswordFragment::class.java.newInstance() as CommonFragment).apply {
                    arguments = bundleOf(
                        "arg1" to action,
                        "arg2" to emailAddress,
                        "arg3" to this@EmailSendAuthCodeFragment.codeVerificationLayout.text?.toString()
                    )
                }
            )
        }, {
            // Every failure, network errors included, shows the same wrong-code toast instead of
            // the server's message.
            showErrorToast(R.string.auth_code_error)
        }, {
            showProgressDialog(R.string.authenticating)
        }, {
            dismissProgressDialog()
        })
    }

    private fun setOrChangeEmail() {
        // No request is made on this path; the typed code is handed on as "arg1" without being
        // checked here.
        start(
            (SetOrChangePwdFragment::class.java.newInstance() as CommonFragment).apply {
                arguments = bundleOf(
                    "arg1" to this@EmailSendAuthCodeFragment.codeVerificationLayout.text?.toString()
                )
            }
        )
    }
}
