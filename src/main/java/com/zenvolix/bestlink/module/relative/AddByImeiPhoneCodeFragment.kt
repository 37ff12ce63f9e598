/*
 * Verifies a one-time code and binds a device, identified by IMEI, to the stored user as a
 * relative. Fragment arguments supply the IMEI, nickname, phone, email and a flag that picks phone
 * or email as the channel. On opening, doExtra shows where the code went, starts the resend timer
 * and focuses the code field. The resend button runs getCode. A complete code runs bindRelative,
 * which posts the bind, checks the device's card status, refreshes relatives through Repository
 * and finishes the host activity.
 */
package com.zenvolix.bestlink.module.relative

import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.database.Repository
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesNetworkService
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.doSomethingOnTopActivity
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.newAlertDialog
import com.zenvolix.bestlink.tools.showErrorToast
import com.zenvolix.bestlink.view.TimerTextView
import com.zenvolix.bestlink.view.VerificationAction
import com.zenvolix.bestlink.view.VerificationCodeEditText
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class AddByImeiPhoneCodeFragment : CommonFragment() {

    /**
     * Read lazily under positional keys arg1 to arg5. Missing arguments leave nulls, and isPhone
     * falls back to false, so the email channel is used when the flag is absent.
     */
    private val imei: String? by lazy { arguments?.getString("arg1") }
    private val nickname: String? by lazy { arguments?.getString("arg2") }
    private val phoneNumber: String? by lazy { arguments?.getString("arg3") }
    private val emailString: String? by lazy { arguments?.getString("arg4") }
    private val isPhone: Boolean by lazy { arguments?.getBoolean("arg5", false) ?: false }

    override fun setViewLayout(): Int = R.layout.fragment_send_and_auth_code

    override fun initialize() {
        setAppBarTitle(R.string.input_auth_code)
        requireView().findViewById<TimerTextView>(R.id.sendCode).textBefore = forString(R.string.get_code_again)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener { pop() }
        requireView().findViewById<VerificationCodeEditText>(R.id.codeVerificationLayout)
            .setOnVerificationCodeChangedListener(object : VerificationAction.OnVerificationCodeChangedListener {

                // Runs when the field reports its last digit entered. The keyboard is hidden only
                // if the host is a CommonActivity, but the bind request is sent either way.
                override fun onInputCompleted(s: CharSequence?) {
                    (supportActivity as? CommonActivity)?.run {
                        UIKit.hideKeyboard(this, requireView().findViewById<View>(R.id.codeVerificationLayout))
                    }
                    bindRelative()
                }

                override fun onVerCodeChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        // Resending uses the same channel that doExtra displays, so the shown destination and the
        // request target always agree.
        requireView().findViewById<View>(R.id.sendCode).setOnClickListener { getCode(isPhone) }
    }

    override fun doExtra() {
        // No code request is made on opening. The destination is shown and the resend button
        // starts disabled and counting down, as if a code had just been sent.
        requireView().findViewById<TextView>(R.id.codeSentDestination).text = if (isPhone) {
            phoneNumber
        } else {
            emailString
        }
        UIKit.visible(requireView().findViewById<View>(R.id.codeSentHint))
        UIKit.visible(requireView().findViewById<View>(R.id.codeSentDestination))

        requireView().findViewById<TimerTextView>(R.id.sendCode).startTimer()
        requireView().findViewById<TimerTextView>(R.id.sendCode).setEnabled(false)
        // Posting defers focus and the keyboard until the field has been attached and laid out,
        // when requestFocus can take effect.
        requireView().findViewById<VerificationCodeEditText>(R.id.codeVerificationLayout).post {
            requireView().findViewById<VerificationCodeEditText>(R.id.codeVerificationLayout).requestFocus()
            UIKit.showKeyboard(supportActivity, requireView().findViewById<VerificationCodeEditText>(R.id.codeVerificationLayout))
        }
    }


    /**
     * When type is true, an SMS code goes to phoneNumber; when false, a mail code goes to
     * emailString. Both requests carry the user's uid and are encrypted JSON with decoding
     * enabled. The body is parsed as Any, so only success or failure matters. On success the hint
     * shows and the timer restarts disabled. On failure the timer is reset so the user can retry
     * at once, and the error is toasted. The progress dialog spans the request.
     */
    private fun getCode(type: Boolean) {
        val user = UserConfigMMKV.user ?: return
        execute(rxLifeScope, {
            if (type) {
                val map = hashMapOf<String, Any?>().apply {
                    this["phone"] = phoneNumber
                    this["userId"] = user.uid
                }
                RxHttp.postEncryptJson("/family/sendSmsCode")
                    .addAll(JsonKit.parseToJson(map))
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(object : BodyParser<Any>() {})
                    .await()
                requireView().findViewById<TextView>(R.id.codeSentDestination).text = phoneNumber
            } else {
                val map = hashMapOf<String, Any?>().apply {
                    this["email"] = emailString
                    this["userId"] = user.uid
                }
                RxHttp.postEncryptJson("/family/sendMailCode")
                    .addAll(JsonKit.parseToJson(map))
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(object : BodyParser<Any>() {})
                    .await()
                requireView().findViewById<TextView>(R.id.codeSentDestination).text = emailString

            }
            UIKit.visible(requireView().findViewById<View>(R.id.codeSentHint))
            UIKit.visible(requireView().findViewById<View>(R.id.codeSentDestination))

            requireView().findViewById<TimerTextView>(R.id.sendCode).startTimer()
            requireView().findViewById<TimerTextView>(R.id.sendCode).setEnabled(false)
        }, {
            requireView().findViewById<TimerTextView>(R.id.sendCode).reset()
            showErrorToast(it.getErrorMsg())
        }, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    /**
     * The code is read from the field when the request is built. The nickname is sent as both
     * nickName and relation, serverFlag is fixed at 2, and only one of phone or email is included,
     * chosen by isPhone.
     */
    private fun bindRelative() {
        val user = UserConfigMMKV.user ?: return
        execute(rxLifeScope, {
            val map = HashMap<String, Any?>().apply {
                this["code"] = requireView().findViewById<VerificationCodeEditText>(R.id.codeVerificationLayout).text?.toString()
                this["imei"] = imei
                this["mainUserId"] = user.uid
                this["nickName"] = nickname
                this["relation"] = nickname
                this["serverFlag"] = 2
                if (isPhone) {
                    this["phone"] = phoneNumber
                } else {
                    this["email"] = emailString
                }
            }
            RxHttp.postEncryptJson("/family/bindDevice")
                .addAll(JsonKit.parseToJson(map))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyParser<Any>() {})
                .await()
            // Runs only after the bind call returns without throwing. Because it suspends until
            // the card status arrives, the relative refresh and the activity finish both wait for
            // it.
            checkBindRelativeDeviceActiveStatus(imei)
            Repository.updateRelative()
            supportActivity.finish()
        }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    /**
     * Returns without prompting when the status lookup yields null or status is not 1. Otherwise,
     * after a 1000 delay on whatever activity is on top, it asks whether to activate. The host
     * activity may already be finishing by then.
     */
    private suspend fun checkBindRelativeDeviceActiveStatus(imei: String?) {
        val res = FSeriesNetworkService.getCardActiveStatus(imei) ?: return
        if (res.status != 1) return
        // Offer to activate the watch's SIM card when it is reported as not activated
        if (res.data != "未激活") return
        doSomethingOnTopActivity(1000) {
            newAlertDialog(R.string.activate_relative_watch, {
                // Confirming launches activateCard inside a progress dialog. The activating toast
                // follows only once activateCard returns.
                rxLifeScope.launch({
                    FSeriesNetworkService.activateCard(imei)
                    ToastKit.show(R.string.activating_sim_card)
                }, null, {
                    showProgressDialog(R.string.operating)
                }, {
                    dismissProgressDialog()
                })
            })
        }
    }
}
