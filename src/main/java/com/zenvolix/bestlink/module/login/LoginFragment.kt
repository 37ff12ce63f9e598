/*
 * Shows the sign-in screen, where every login button first requires the agreement checkbox to be
 * ticked. Mobile and email login open other fragments, and WeChat sends its request and closes the
 * activity. Google and Facebook results both go into loginOrRegister, with type 8 or 9 and the
 * provider's user id. loginOrRegister posts the profile to user/login/register, parses a User,
 * signs it into the app, waits one second, then opens home and finishes the activity. The Facebook
 * callback is set in initialize, and its result reaches the helper through onActivityResult.
 */
package com.zenvolix.bestlink.module.login

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.App
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.User
import com.zenvolix.bestlink.module.h5.WebActivity
import com.zenvolix.bestlink.module.launch.UserAgreementFragment
import com.zenvolix.bestlink.module.navigateToHome
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.showErrorToast
import com.zenvolix.bestlink.view.AppClickableSpan
import com.zenvolix.bestlink.wxapi.FaceBookHelper
import com.zenvolix.bestlink.wxapi.GoogleHelper
import com.zenvolix.bestlink.wxapi.WeChatHelper
import com.facebook.login.LoginBehavior
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_login.*
import kotlinx.coroutines.delay
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.RxHttpJsonParam

class LoginFragment : CommonFragment() {

    /**
     * Registered as a field so the launcher exists before the fragment starts. On success the
     * Google account id becomes the provider id for type 8, the display name becomes userName and
     * the given name becomes nickName.
     */
    private val googleLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        GoogleHelper.launcher(result) { account ->
            loginOrRegister(8, account.id!!, account.email, userName = account.displayName,
                    nickName = account.givenName, avatar = account.photoUrl?.toString())
        }
    }

    override fun setViewLayout(): Int = R.layout.fragment_login

    @SuppressLint("DefaultLocale")
    override fun initialize() {
        loginViaMobile.setOnClickListener {
            // The same guard opens every login listener: if the box is unticked, only a toast is
            // shown and no login starts.
            if (!checkProtocol.isChecked) {
                ToastKit.show(R.string.plz_check_and_agree_protocol)
                return@setOnClickListener
            }

            start(MobileNumInputFragment())
        }
        loginViaEmail.setOnClickListener {
            if (!checkProtocol.isChecked) {
                ToastKit.show(R.string.plz_check_and_agree_protocol)
                return@setOnClickListener
            }

            start(EmailLoginFragment())
        }
        loginViaGoogle.setOnClickListener {
            if (!checkProtocol.isChecked) {
                ToastKit.show(R.string.plz_check_and_agree_protocol)
                return@setOnClickListener
            }

            googleLauncher.launch(GoogleHelper.getMyGsClient().signInIntent)
        }
        loginViaFacebook.setOnClickListener {
            if (!checkProtocol.isChecked) {
                ToastKit.show(R.string.plz_check_and_agree_protocol)
                return@setOnClickListener
            }

            val lm = FaceBookHelper.getFBLoginManager()
            lm.loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK
            // The result returns through onActivityResult, which passes it to FaceBookHelper; that
            // then runs the callback registered below.
            lm.logInWithReadPermissions(this@LoginFragment, listOf("public_profile", "email"))
        }
        loginViaWechat.setOnClickListener {
            if (!checkProtocol.isChecked) {
                ToastKit.show(R.string.plz_check_and_agree_protocol)
                return@setOnClickListener
            }

            WeChatHelper.sendWXLoginRep()
            // Nothing in this fragment handles the WeChat reply, so the activity is closed right
            // after the request is sent.
            supportActivity.finish()
        }
        // Facebook profile fields are read with optString, so a missing field does not throw, and
        // the login uses type 9.
        FaceBookHelper.setCallBackManager {
            loginOrRegister(9, it.optString("id"), it.optString("email"),
                    userName = it.optString("name"))
        }

        checkFull.run {
            val allStr = text.toString()
            val protocol = UserAgreementFragment.protocol
            val privacy = UserAgreementFragment.privacy
            // Both spans rely on the checkbox text containing the protocol and privacy titles, and
            // indexOf finds the first occurrence of each title.
            val protocolStart = allStr.indexOf(protocol)
            val privacyStart = allStr.indexOf(privacy)
            val spannableStr = SpannableString(allStr)
            AppClickableSpan.setSpan(spannableStr, Color.RED, protocolStart, protocolStart + protocol.length) {
                WebActivity.showUserProtocol(supportActivity)
            }
            AppClickableSpan.setSpan(spannableStr, Color.RED, privacyStart, privacyStart + privacy.length) {
                WebActivity.showPrivacyStatement(supportActivity)
            }

            text = spannableStr
            // Without LinkMovementMethod, taps on the clickable spans would not reach their
            // handlers.
            movementMethod = LinkMovementMethod.getInstance()
        }
        // Locale.ROOT keeps the uppercase comparison independent of the device locale. On
        // Huawei-branded devices the Google button is hidden.
        if (Build.BRAND.uppercase(Locale.ROOT) == "HUAWEI") {
            UIKit.gone(loginViaGoogle)
        }
    }

    /**
     * Passes every activity result to the Facebook helper, which completes a login started by
     * logInWithReadPermissions.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        FaceBookHelper.setFBActivityResult(requestCode, resultCode, data)
    }

    /**
     * Four lambdas go to execute: the request, an error handler that shows the error message as a
     * toast, one that shows the progress dialog and one that dismisses it.
     */
    private fun loginOrRegister(loginType: Int, id: String, email: String? = null, phone: String? = null,
                                userName: String? = null,
                                sex: Int? = null, nickName: String? = null, birthday: String?=null, avatar: String? = null, address: String? = null) = rxLifeScope.execute({
        // Every profile key is sent even when its value is null. The provider id goes under
        // gmailUserId for type 8 and facebookUserId for type 9; any other type sends no id.
        val map = HashMap<String, Any?>()
        map["loginType"] = loginType
        map["userName"] = userName
        map["sex"] = sex
        map["nickname"] = nickName
        map["email"] = email
        map["phone"] = phone
        map["birthday"] = birthday
        map["avatar"] = avatar
        map["address"] = address
        when (loginType) {
            8 -> map["gmailUserId"] = id
            9 -> map["facebookUserId"] = id
        }
        // The map is turned into JSON and sent as the body, and await suspends until the parsed
        // User arrives. A failure goes to the error lambda.
        val mUser = (RxHttp.postEncryptJson("user/login/register") as RxHttpJsonParam).apply {
            addAll(JsonKit.parseToJson(map))
            addHeader("decrypt", "1")
            setDecoderEnabled(true)
        }.toParser(object : BodyDataParser<User>() {})
                .await()
        LogKit.w(javaClass.simpleName, mUser.toString())
        // The user is signed into the app before home is opened.
        CommonApp.obtain<App>().onSignIn(mUser)
        delay(1000)
        navigateToHome(supportActivity)
        supportActivity.finish()
    }, { showErrorToast(it.getErrorMsg()) }, {
        showProgressDialog(R.string.doing_login)
    }, {
        dismissProgressDialog()
    } )

}
