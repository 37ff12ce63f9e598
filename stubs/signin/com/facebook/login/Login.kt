// Stands in for Facebook Login (com.facebook.login): there is no Facebook account here, so a login attempt ends at
// once on the registered callback's cancel path.
package com.facebook.login

import androidx.fragment.app.Fragment
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback

enum class LoginBehavior { NATIVE_WITH_FALLBACK }

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    var loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK
    private var callback: FacebookCallback<LoginResult>? = null

    fun registerCallback(callbackManager: CallbackManager?, callback: FacebookCallback<LoginResult>?) {
        this.callback = callback
    }

    fun logInWithReadPermissions(fragment: Fragment, permissions: Collection<String>?) { callback?.onCancel() }

    fun logOut() {}

    companion object {
        private val instance = LoginManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
