/*
 * Runs phone login by SMS code. On open it asks the server to send a code to the phone number
 * passed in the arguments, shows where the code went and starts a resend countdown. When the code
 * field is full, it hides the keyboard and posts the phone number, the code and any WeChat profile
 * to the login/register endpoint. A successful login hands the returned User to the App, waits a
 * second, opens home and finishes the activity. Both requests run in rxLifeScope, which shows a
 * progress dialog on start and dismisses it in onFinally.
 */
package com.zenvolix.bestlink.module.login

import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.App
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.User
import com.zenvolix.bestlink.entity.UserWXInfo
import com.zenvolix.bestlink.module.navigateToHome
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.showErrorToast
import com.zenvolix.bestlink.view.TimerTextView
import com.zenvolix.bestlink.view.VerificationAction
import com.zenvolix.bestlink.view.VerificationCodeEditText
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.UIKit
import kotlinx.coroutines.delay
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class MobileSendLoginAuthCodeFragment : CommonFragment() {

    /**
     * Read from "arg1" and may be null. It is sent unchanged in both requests and shown as the
     * place the code was sent.
     */
    private val phoneNumber: String? by lazy {
        arguments?.getString("arg1")
    }

    /**
     * "arg2" holds the JSON of a UserWXInfo. A missing argument becomes an empty string, which
     * authLogin treats as having no WeChat data.
     */
    private val userWXInfo: String by lazy {
        arguments?.getString("arg2").orEmpty()
    }

    override fun initialize() {
        setAppBarTitle(R.string.input_auth_code)
        (requireView().findViewById(R.id.sendCode) as TimerTextView).setTextBefore(forString(R.string.get_code_again))
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            pop()
        }
        // Only completion matters here, so partial input does nothing.
        requireView().findViewById<VerificationCodeEditText>(R.id.codeVerificationLayout).setOnVerificationCodeChangedListener(object : VerificationAction.OnVerificationCodeChangedListener {
            override fun onVerCodeChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Called once every code slot is filled, so login starts without any button press.
            override fun onInputCompleted(s: CharSequence?) {
                (supportActivity as? CommonActivity)?.let {
                    UIKit.hideKeyboard(it, requireView().findViewById(R.id.codeVerificationLayout))
                }
                authLogin()
            }
        })
        requireView().findViewById<View>(R.id.sendCode).setOnClickListener {
            getCode()
        }
    }

    /**
     * The first code is requested as soon as the fragment opens. Focus and keyboard are posted to
     * the view's queue, so they run once the view has been attached.
     */
    override fun doExtra() {
        getCode()
        requireView().findViewById<VerificationCodeEditText>(R.id.codeVerificationLayout).post {
            requireView().findViewById<VerificationCodeEditText>(R.id.codeVerificationLayout).requestFocus()
            UIKit.showKeyboard(supportActivity, requireView().findViewById(R.id.codeVerificationLayout))
        }
    }

    /**
     * On success it fills in the destination, shows both hint views, starts the countdown and
     * disables the resend button. On failure it resets the timer so the user can ask again.
     */
    private fun getCode(){
        rxLifeScope.execute({
            RxHttp.postEncryptJson("/user/login/sendSmsCode").apply {
                addAll(JsonKit.parseToJson(hashMapOf("phone" to phoneNumber)))
                // encrypted request, the response is decoded as well
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }
                    .toParser(object : BodyParser<Any>(){})
                    .await()
            requireView().findViewById<TextView>(R.id.codeSentDestination).text = phoneNumber
            UIKit.visible(requireView().findViewById(R.id.codeSentHint))
            UIKit.visible(requireView().findViewById(R.id.codeSentDestination))
            requireView().findViewById<TimerTextView>(R.id.sendCode).startTimer()
            requireView().findViewById<TimerTextView>(R.id.sendCode).isEnabled = false
        }, onError = {
            requireView().findViewById<TimerTextView>(R.id.sendCode).reset()
            showErrorToast(it.getErrorMsg())
        }, onStart = {
            showProgressDialog(R.string.operating)
        }, onFinally = {
            dismissProgressDialog()
        })
    }

    /**
     * The code is read from the field at call time. loginType is always 2 for this path.
     */
    private fun authLogin() {
        rxLifeScope.execute({
            val params = hashMapOf<String, Any?>()
            params["phone"] = phoneNumber
            params["smsVerifyCode"] = requireView().findViewById<VerificationCodeEditText>(R.id.codeVerificationLayout).text?.toString()
            params["loginType"] = 2
            // When WeChat data is present, its nickName fills both userName and nickName, and
            // openId and avatar go with the phone login.
            if (userWXInfo.isNotEmpty()) {
                val userInfo = JsonKit.getInstance().fromJson(userWXInfo, UserWXInfo::class.java)
                params["userName"] = userInfo.nickName
                params["nickName"] = userInfo.nickName
                params["wxOpenId"] = userInfo.openId
                params["avatar"] = userInfo.avatar
            }
            // BodyDataParser<User> turns the response data into a User. await throws on failure,
            // and onError then shows the message.
            val user: User = RxHttp.postEncryptJson("user/login/register").apply {
                addAll(JsonKit.parseToJson(params))
                // encrypted request, the response is decoded as well
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }
                    .toParser(object : BodyDataParser<User>(){})
                    .await()
            (CommonApp.obtain() as App).onSignIn(user)
            // The progress dialog stays up during this second, because onFinally only runs after
            // navigation.
            delay(1000)
            navigateToHome(supportActivity)
            supportActivity.finish()
        }, onError = {
            showErrorToast(it.getErrorMsg())
        }, onStart = {
            showProgressDialog(R.string.doing_login)
        }, onFinally = {
            dismissProgressDialog()
        })
    }

    override fun setViewLayout(): Int = R.layout.fragment_send_and_auth_code
}
