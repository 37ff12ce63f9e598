/*
 * Lets a user who has just verified a new email either change the email and set a password
 * together, or, when an email already exists, change only the email. Two mirrored text watchers
 * keep the commit button enabled only while both password fields hold the same value of at least
 * six characters. Commit sends the email reset and then the password reset, while useOldPwd sends
 * only the email reset. Both paths then refetch the user's basic info, save it and finish the
 * host, which must be a SetEmailActivity.
 */
package com.zenvolix.bestlink.module.home.personal

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.User
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.HttpKit
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.postRequest
import com.google.android.material.textfield.TextInputEditText
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ToastKit
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class SetOrChangePwdFragment : CommonFragment() {

    private val emailActivity by lazy { supportActivity as SetEmailActivity }
    /**
     * The same argument value is sent as "code" to the email reset and as "verifyCode" to the
     * password reset.
     */
    private val code by lazy { arguments?.getString("arg1") }
    override fun initialize() {
        // pop() does not return from this method, so the title and visibility lines below still
        // run after a missing code.
        if (code == null) {
            pop()
        }
        setAppBarTitle(R.string.set_password)
        // Visibility here matches the early return in bindEvent, so the button only shows when it
        // has a click listener.
        requireView().findViewById<View>(R.id.useOldPwd).visibility =
            if (emailActivity.isEmailExist) View.VISIBLE else View.GONE
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        requireView().findViewById<TextView>(R.id.password).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Example: "abc123" in both fields enables commit, while "abc12" fails the length
            // check. Null or empty values short-circuit before the !! calls.
            override fun afterTextChanged(s: Editable?) {
                val value1 = s?.toString()
                val value2 =
                    requireView().findViewById<TextInputEditText>(R.id.confirmPassword).text
                        ?.toString()
                requireView().findViewById<TextView>(R.id.commit).isEnabled =
                    value1.isNullOrEmpty().not() && value2.isNullOrEmpty()
                        .not() && (value1!!.length >= 6) && (value2!!.length >= 6) && (value1 == value2)
            }
        })
        requireView().findViewById<TextView>(R.id.confirmPassword).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Mirrors the password watcher, because an edit to either field can make the pair
            // match or stop matching.
            override fun afterTextChanged(s: Editable?) {
                val value1 =
                    requireView().findViewById<TextInputEditText>(R.id.password).text?.toString()
                val value2 = s?.toString()
                requireView().findViewById<TextView>(R.id.commit).isEnabled =
                    value1.isNullOrEmpty().not() && value2.isNullOrEmpty()
                        .not() && (value1!!.length >= 6) && (value2!!.length >= 6) && (value1 == value2)
            }
        })
        requireView().findViewById<View>(R.id.commit).run {
            setOnClickListener {
                setOrChangeEmailAndPwd()
            }
        }
        // Without an existing email, useOldPwd gets no listener and stays hidden.
        if (emailActivity.isEmailExist == false) {
            return
        }
        requireView().findViewById<View>(R.id.useOldPwd).run {
            setOnClickListener {
                setOrChangeEmailNoPwd()
            }
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_set_or_change_pwd
    }

    private fun setOrChangeEmailAndPwd() {
        // With no stored user, the method returns without a request or progress dialog.
        val user = UserConfigMMKV.user ?: return
        // onFinally dismisses the progress dialog whether the requests succeed or throw.
        rxLifeScope.execute({
            val map0 = HashMap<String, Any?>()
            map0["code"] = code
            map0["email"] = emailActivity.newEmail
            map0["uid"] = user.uid
            val json = JsonKit.parseToJson(map0)
            // The email change runs first. If its await throws, the password reset is skipped, but
            // a failure in the second call comes after the email request has already completed.
            RxHttp.postEncryptJson("/user/login/resetPhoneorEmail")
                .addAll(json)
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyParser<String>() {})
                .await()

            val map = HashMap<String, Any?>()
            map["verifyCode"] = code
            map["email"] = emailActivity.newEmail
            map["password"] = requireView().findViewById<TextInputEditText>(R.id.password).text.toString()
            // Unlike the email request, this call goes through postRequest with
            // setAssemblyEnabled(false) and sets its headers itself.
            postRequest("/user/login/resetPwd", map)
                .setAssemblyEnabled(false)
                .addHeader("appId", "YOUR_APP_ID")
                .addHeader("appSecret", "YOUR_APP_SECRET")
                .addHeader("country", HttpKit.currentCountry)
                .addHeader("deviceFlag", "e")
                .addHeader("lang", HttpKit.currentLanguage)
                .addHeader("version", HttpKit.appVersionName)
                .toParser(object : BodyParser<String>() {})
                .await()
            // Reached only when both awaits return without throwing.
            successfulTip(user)
        },
            null,
            onStart = {
                showProgressDialog(R.string.authenticating)
            },
            onFinally = {
                dismissProgressDialog()
            })
    }

    private fun setOrChangeEmailNoPwd() {
        val user = UserConfigMMKV.user ?: return
        rxLifeScope.execute({
            //更换邮箱
            val map0 = HashMap<String, Any?>()
            map0["code"] = code
            map0["email"] = emailActivity.newEmail
            map0["uid"] = user.uid
            val json = JsonKit.parseToJson(map0)
            RxHttp.postEncryptJson("/user/login/resetPhoneorEmail")
                .addAll(json)
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(object : BodyParser<String>() {})
                .await()

            // Same email request as in setOrChangeEmailAndPwd, with no password step.
            successfulTip(user)
        },
            null,
            onStart = {
                showProgressDialog(R.string.authenticating)
            },
            onFinally = {
                dismissProgressDialog()
            })
    }

    /**
     * The toast shows before the refetch, so a failed refetch still shows success but skips saving
     * and finishing.
     */
    private suspend fun successfulTip(user: User) {
        ToastKit.show(R.string.set_new_email_successful)
        // 获取最新的user信息
        val queries = hashMapOf("mainUserId" to user.uid, "familyUserId" to user.uid)
        val newUser = RxHttp.getEncrypt("/family/getFmBasic")
            .addAll(queries)
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(object : BodyDataParser<User>() {})
            .await()
        // Merges the fetched data into the existing object, then assigns it back so UserConfigMMKV
        // stores the update.
        user.updateInfo(newUser)
        UserConfigMMKV.user = user
        // Finishes the whole activity, not just this fragment.
        supportActivity.finish()
    }

}
