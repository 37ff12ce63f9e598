/*
 * Lets the logged-in user bind a relative by a verification code sent to a phone number or email,
 * depending on the isPhone argument. doExtra shows the destination and starts the resend timer on
 * entry, and getCode can request a new code. Finishing code entry calls bindRelative, which first
 * opens PickRelationFragment when no relation is set; the result comes back through
 * onFragmentResult, which stores relation and calls bindRelative again. Each request is sent as
 * encrypted JSON inside rxLifeScope, with a progress dialog shown around it.
 */
package com.zenvolix.bestlink.module.relative

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.database.Repository
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.showErrorToast
import com.zenvolix.bestlink.view.VerificationAction
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.UIKit
import kotlinx.android.synthetic.main.fragment_send_and_auth_code.*
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class AddByAccountFillCodeFragment : CommonFragment() {

    private val phoneNumber by lazy { arguments?.getString("arg1") }
    private val emailString by lazy { arguments?.getString("arg2") }
    /**
     * When the argument is missing this is false, so the email path is taken.
     */
    private val isPhone by lazy { arguments?.getBoolean("arg3", false) ?: false }

    override fun initialize() {
        setAppBarTitle(R.string.input_auth_code)
        sendCode.setTextBefore(forString(R.string.get_code_again))
    }

    override fun bindEvent() {
        collapseAppBarLeftButton.setOnClickListener { pop() }
        codeVerificationLayout
            .setOnVerificationCodeChangedListener(object : VerificationAction.OnVerificationCodeChangedListener {
                override fun onVerCodeChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun onInputCompleted(s: CharSequence?) {
                    (supportActivity as? CommonActivity)?.let { UIKit.hideKeyboard(it, codeVerificationLayout) }
                    bindRelative()
                }
            })
        sendCode.setOnClickListener { getCode(isPhone) }
    }

    override fun doExtra() {
        codeSentDestination.text = if (isPhone) {
            phoneNumber
        } else {
            emailString
        }
        UIKit.visible(codeSentHint)
        UIKit.visible(codeSentDestination)
        // The timer starts and the button is disabled as soon as the screen opens, so resending is
        // not offered at once.
        sendCode.startTimer()
        sendCode.isEnabled = false

        // Posting defers focus and the keyboard until the view has been handled by its message
        // queue.
        codeVerificationLayout
            .post {
                codeVerificationLayout.requestFocus()
                UIKit.showKeyboard(supportActivity, codeVerificationLayout)
            }
    }
    /**
     * Stays null until a relation is picked; bindRelative sends this one value as both nickName
     * and relation.
     */
    private var relation: String? = null
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // result of PickRelationFragment
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            relation = data?.getString("arg1")
            bindRelative()
        }
    }

    private fun getCode(isPhone: Boolean) {
        // Without a stored user, no request is made and nothing is shown.
        val user = UserConfigMMKV.getUser() ?: return
        rxLifeScope.execute({
            if (!isPhone) {
                val map = hashMapOf("email" to emailString, "userId" to user.uid)
                RxHttp.postEncryptJson("/family/sendMailCode")
                    .addAll(JsonKit.parseToJson(map))
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(object : BodyParser<Any>() {})
                    .await()
                // The destination text, hint, timer and disabled state are set only after the
                // request succeeds.
                codeSentDestination.text = emailString
            } else {
                val map = hashMapOf("phone" to phoneNumber, "userId" to user.uid)
                RxHttp.postEncryptJson("/family/sendSmsCode")
                    .addAll(JsonKit.parseToJson(map))
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(object : BodyParser<Any>() {})
                    .await()
                codeSentDestination.text = phoneNumber
            }
            UIKit.visible(codeSentHint)
            UIKit.visible(codeSentDestination)
            sendCode.startTimer()
            sendCode.isEnabled = false

        }, {
            // On failure the button is reset so the user can request a code again.
            sendCode.reset()
            showErrorToast(it.getErrorMsg())
        }, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    private fun bindRelative() {
        val user = UserConfigMMKV.getUser() ?: return
        // A missing relation sends the user to pick one. The entered code stays in the layout and
        // is read again when onFragmentResult calls back here.
        if (relation.isNullOrEmpty()) {
            return startForResult(PickRelationFragment(), 111)
        }
        rxLifeScope.execute({
            val map = HashMap<String, Any?>()
            // The code is read at request time, so edits made while picking a relation are
            // included.
            map["code"] = codeVerificationLayout.text?.toString()
            map["mainUserId"] = user.uid
            map["nickName"] = relation
            map["orders"] = 0
            map["relation"] = relation
            if (!isPhone) {
                map["email"] = emailString
            } else {
                map["phone"] = phoneNumber
            }
            RxHttp.postEncryptJson("/family/bind")
                .addAll(JsonKit.parseToJson(map))
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyParser<Any>() {})
                .await()
            // Local relative data is updated before the whole activity is finished, not only this
            // fragment.
            Repository.updateRelative()
            supportActivity.finish()
        }, { showErrorToast(it.getErrorMsg()) }, { showProgressDialog(R.string.operating) }, { dismissProgressDialog() })
    }

    override fun setViewLayout() = R.layout.fragment_send_and_auth_code
}
