/*
 * Wraps Facebook login for the app. A callback registered on the shared LoginManager receives the
 * login result, then a Graph "me" request fetches id, name and email asynchronously and hands the
 * JSON to the caller's lambda. setCallBackManager must run before login starts, and the hosting
 * activity must forward its results to setFBActivityResult, or the callback never fires. isLogin
 * reads the current token, and signOut deletes the user's permissions on the server before logging
 * out locally.
 */
package com.zenvolix.bestlink.wxapi

import android.content.Intent
import android.os.Bundle
import com.zenvolix.bestlink.R
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.jstudio.jkit.ToastKit
import org.json.JSONObject

object FaceBookHelper {
    const val loginType = 9
    private val fbCallbackManager by lazy {
        CallbackManager.Factory.create()
    }
    private val fbLoginManager by lazy {
        LoginManager.getInstance()
    }

    fun getFBLoginManager() = fbLoginManager
    /**
     * The success lambda runs only if the Graph response carries a JSON object, so a failed
     * profile request produces no callback and no toast.
     */
    fun setCallBackManager(FBSignInSuccess: (JSONObject) -> Unit){
            fbLoginManager.registerCallback(
                fbCallbackManager,object :FacebookCallback<LoginResult>{
                    override fun onSuccess(result: LoginResult?) {
                        val accessToken = result?.accessToken
                        // 在UI中取出登录页面需要信息 ，facebook是异步sdk
                        val request = GraphRequest.newMeRequest(
                            accessToken
                        ) { obj, response ->
                            if (obj != null) {
                                //res 结构： {"id": ..., "name": ..., "email": ...}
                                FBSignInSuccess(obj)
                            }
                        }
                        val parameters = Bundle()
                        // Limits the returned profile to these three fields.
                        parameters.putString("fields", "id, name, email")
                        request.parameters = parameters
                        request.executeAsync()
                    }

                    override fun onCancel() {
                        ToastKit.show(R.string.login_canceled)
                    }

                    override fun onError(error: FacebookException?) {
                        ToastKit.show(R.string.login_failure)
                    }
                })
    }

    /**
     * Must be called from the activity's onActivityResult so the callback manager can route the
     * login result to the registered callback.
     */
    fun setFBActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        fbCallbackManager.onActivityResult(requestCode, resultCode, data)
    }


    fun isLogin(): Boolean {
        val accessToken = AccessToken.getCurrentAccessToken()
        // A token that exists but has expired counts as not logged in.
        return (accessToken != null && AccessToken.getCurrentAccessToken()?.isExpired == false)
    }

    fun signOut() {
        GraphRequest(
            AccessToken.getCurrentAccessToken(), "/" + AccessToken.getCurrentAccessToken()?.userId + "/permissions", null, HttpMethod.DELETE
        ) {
            // Local logout runs when the DELETE request completes, whatever its response.
            fbLoginManager.logOut()
        }.executeAsync()
    }
}
