/*
 * Final step of an e-mail flow: the user enters a new password twice, and the commit button is
 * enabled only when both entries match and are at least six characters long. On commit, the action
 * argument chooses between two requests. One logs in or registers with the e-mail, the password
 * and the verify code, then opens home. The other resets the password, then returns to e-mail
 * login. Both requests run through execute on rxLifeScope, with callbacks that show a progress
 * dialog, show an error toast and dismiss the dialog.
 */
package com.zenvolix.bestlink.module.login

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.App
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.User
import com.zenvolix.bestlink.module.navigateToHome
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.HttpKit
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.network.postRequest
import com.zenvolix.bestlink.tools.showErrorToast
import com.zenvolix.bestlink.tools.showIconToast
import com.google.android.material.textfield.TextInputEditText
import com.jstudio.jkit.JsonKit
import kotlinx.coroutines.delay
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class EmailSetPasswordFragment : CommonFragment(){
    // 12: sign in with the e-mail verify code; any other value: reset the password
    private val action by lazy { arguments?.getInt("arg1") ?: 12 }
    /**
     * E-mail and verify code come from the previous step's arguments and are put into the request
     * maps as they are, even when null.
     */
    private val emailAddress by lazy { arguments?.getString("arg2") }
    private val verifyCode by lazy { arguments?.getString("arg3") }

    override fun initialize() {
        setAppBarTitle(R.string.set_password)
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_email_set_password;
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        // This watcher and the one on confirmPassword apply the same rule, each reading the other
        // field, so editing either field updates the button. For example, "abc123" twice enables
        // it, while "abc12" twice or "abc123"/"abc124" disables it.
        requireView().findViewById<TextView>(R.id.password).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val password = s?.toString()
                val confirmPW = view?.findViewById<TextInputEditText>(R.id.confirmPassword)?.text ?.toString()
                val commit = view?.findViewById<TextView>(R.id.commit)!!
                if (password.isNullOrEmpty() || confirmPW.isNullOrEmpty()) {
                    commit.isEnabled = false
                } else {
                    commit.isEnabled = password.length >= 6 && confirmPW.length >= 6 && password == confirmPW
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
        requireView().findViewById<TextView>(R.id.confirmPassword).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val password = view?.findViewById<TextInputEditText>(R.id.password)?.text ?.toString()
                val confirmPW = s?.toString()
                val commit = view?.findViewById<TextView>(R.id.commit)!!
                if (password.isNullOrEmpty() || confirmPW.isNullOrEmpty()) {
                    commit.isEnabled = false
                } else {
                    commit.isEnabled = password.length >= 6 && confirmPW.length >= 6 && password == confirmPW
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })

        // The password is read from the field at click time, so it is the value the watchers last
        // validated.
        requireView().findViewById<View>(R.id.commit).setOnClickListener {
            if(action==12) {
                loginByEmailAuth()
            }else{
                resetPassword()
            }
        }
    }

    private fun loginByEmailAuth(){
        execute (rxLifeScope,{
            val map = hashMapOf<String,Any?>()
            map["email"] = emailAddress
            map["password"] = requireView().findViewById<TextInputEditText>(R.id.password)!!.text.toString()
            map["verifyCode"] = verifyCode
            map["loginType"] = 7

            // The map is sent as encrypted JSON with decoding enabled, and the response body is
            // parsed into a User.
            val user = RxHttp.postEncryptJson("user/login/register")
                .addAll(JsonKit.parseToJson(map))
                .addHeader("decrypt", "1") //请求需要解密
                .setDecoderEnabled(true)
                .toParser(object : BodyDataParser<User>() {})
                .await()

            val app = CommonApp.obtain() as App
            // The user is signed in before navigation, so home starts with the session in place.
            app.onSignIn(user)

            // The one-second pause runs before leaving the screen, and finish removes this
            // activity so Back does not return to login.
            delay(1000L)
            navigateToHome(supportActivity)
            supportActivity.finish()
        },onError = {
            showErrorToast(it.getErrorMsg())
        }, onStart = {
            showProgressDialog(R.string.doing_login)
        }, onFinally = {
            dismissProgressDialog()
        })
    }

    private fun resetPassword(){
        execute (rxLifeScope,{
            val map = hashMapOf<String,Any?>()
            map["email"] = emailAddress
            map["password"] = requireView().findViewById<TextInputEditText>(R.id.password)!!.text.toString()
            map["verifyCode"] = verifyCode

            // Global parameter assembly is turned off, so every header this endpoint needs is
            // added here by hand; the body is parsed only as a String.
            postRequest("/user/login/resetPwd",map)
                .setAssemblyEnabled(false)
                .addHeader("appId", "YOUR_APP_ID")
                .addHeader("appSecret", "YOUR_APP_SECRET")
                .addHeader("country", HttpKit.currentCountry)
                .addHeader("deviceFlag", "e")
                .addHeader("lang", HttpKit.currentLanguage)
                .addHeader("version", HttpKit.appVersionName)
                .toParser(object : BodyDataParser<String>() {})
                .await()

            // After a successful reset, e-mail login is opened and the current session is cleared,
            // so the new password must be used to sign in again.
            start(EmailLoginFragment())
            val app = CommonApp.obtain() as App
            app.onSignOut()

            showIconToast(R.string.reset_account_pwd_success,R.drawable.ic_done)

        },onError = {
            showErrorToast(it.getErrorMsg())
        }, onStart = {
            showProgressDialog(R.string.doing_reset)
        }, onFinally = {
            dismissProgressDialog()
        })
    }
}
