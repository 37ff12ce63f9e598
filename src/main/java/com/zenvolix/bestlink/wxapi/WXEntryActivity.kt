/*
 * Receives WeChat SDK callbacks for a WeChat login and turns a successful authorization into a
 * sign-in. The launch intent, and any later intent, goes to the SDK's handleIntent, which calls
 * back onResp. A successful authorization passes its code to loginOrRegister, which first fetches
 * the WeChat account info. An unregistered account is sent to the mobile-number fragment. A
 * registered account is logged in and taken home. Cancel, denial and other errors show a toast and
 * close the activity.
 */
package com.zenvolix.bestlink.wxapi

import android.content.Intent
import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.App
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.module.login.LoginActivity
import com.zenvolix.bestlink.module.login.MobileNumInputFragment
import com.zenvolix.bestlink.module.navigateToHome
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.showErrorToast
import com.jstudio.jkit.IntentKit
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ToastKit
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import kotlinx.coroutines.delay
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class WXEntryActivity : CommonActivity(), IWXAPIEventHandler {
    private val iwxApi: IWXAPI = WeChatHelper.iWXApi

    override fun setViewLayout(): Int = R.layout.activity_fragment_container

    override fun initialize() {
        try {
            // handleIntent returns false when the SDK cannot process the intent, so the activity
            // closes instead of showing an empty container.
            if (!iwxApi.handleIntent(intent, this)) {
                finish()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A reused activity gets the next WeChat callback here; without forwarding it, that result
        // would never reach onResp.
        iwxApi.handleIntent(intent, this)
    }

    override fun onBackPressedSupport() {
        // Back always returns to the login screen, and the error handler below reuses this path.
        IntentKit.start(this, LoginActivity::class.java)
        finish()
    }

    override fun onReq(req: BaseReq?) {
        // ignore
    }

    override fun onResp(resp: BaseResp?) {
        val code = resp?.errCode
        when (code) {
            BaseResp.ErrCode.ERR_OK -> {
                code.let {
                    // ERR_OK only arrives here after an auth request, so the response is cast to
                    // SendAuth.Resp to read its authorization code.
                    val authResp = resp as SendAuth.Resp
                    loginOrRegister(authResp.code)
                }
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                ToastKit.show(R.string.login_canceled)
                finish()
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                ToastKit.show(R.string.wechat_login_denied)
                finish()
            }
            else -> {
                ToastKit.show(R.string.login_failure)
                finish()
            }
        }
    }

    /**
     * 微信登录或注册,登录失败需要跳转到账号密码登录页面
     * @param wxCode 微信登录授权获取到的code
     */
    private fun loginOrRegister(wxCode: String) = rxLifeScope.execute({
        // This one map is reused: the info request sends only "code", and later entries are added
        // for the login request.
        val params: HashMap<String, Any?> = hashMapOf("code" to wxCode)
        val wxInfo = RxHttp.getEncrypt("/user/login/getWxInfo").apply {
            addAll(params)
            addHeader("decrypt", "1")
            setDecoderEnabled(true)
        }.toParser(UserWXInfoParser()).await()
        // 使用微信code登录
        params.apply {
            // The original "code" entry stays, so the login body carries the code twice, under
            // "code" and "wxCode", next to the openId returned by the first request.
            put("wxCode", wxCode)
            put("loginType", 3)
            put("wxOpenId", wxInfo.openId)
        }
        // For an unregistered account, the WeChat info is handed as JSON under "arg2" to the
        // mobile-number fragment, and no login request is sent.
        if (!wxInfo.register) {
            // 跳转用户信息完善页面
            params.apply {
                put("userName", wxInfo.nickName)
                put("nickName", wxInfo.nickName)
                put("avatar", wxInfo.avatar)
            }
            val fragment = MobileNumInputFragment::class.java.newInstance() as CommonFragment
            fragment.arguments = bundleOf("arg2" to JsonKit.parseToJson(wxInfo))
            loadRootFragment(R.id.fragmentContainer, fragment)
            return@execute
        }
        val result = RxHttp.postEncryptJson("/user/login/login").apply {
            // The accumulated map is serialized to a JSON body.
            addAll(JsonKit.parseToJson(params))
            addHeader("decrypt", "1")
            setDecoderEnabled(true)
        }.toParser(UserParser()).await()
        (CommonApp.obtain() as App).onSignIn(result)
        delay(1000)
        navigateToHome(this@WXEntryActivity)
    }, {
        // Any failure in either request shows the error message and falls back to the login
        // screen.
        showErrorToast(it.getErrorMsg())
        onBackPressedSupport()
    }, {
        // The third and fourth arguments show and dismiss the login progress dialog around the
        // requests.
        showProgressDialog(R.string.doing_login)
    }, {
        dismissProgressDialog()
    })
}
