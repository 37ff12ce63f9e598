/*
 * Wraps Google Sign-In with email requested, using a client built lazily on the application's base
 * context. The caller launches the client's sign-in intent through an activity result launcher and
 * passes the returned ActivityResult to launcher. launcher extracts the account and hands it to
 * the success lambda, or turns the failure into a toast. signOut and getAccount work on the same
 * client and app context.
 */
package com.zenvolix.bestlink.wxapi

import androidx.activity.result.ActivityResult
import com.zenvolix.bestlink.App
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonApp
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.ToastKit

object GoogleHelper {
    /**
     * google signIn 1.Client[GoogleSignInClient] 2.Launcher[registerForActivityResult] -> 3.result[startActivityForResult]
     */
    const val loginType = 8
    internal val gso by lazy { GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build() }
    private val gsClient by lazy { GoogleSignIn.getClient((CommonApp.obtain()as App).baseContext, gso) }

    fun getMyGsClient() = gsClient
    fun launcher(activityResult: ActivityResult,  GoogleSignSuccess: (GoogleSignInAccount) -> Unit) {
        try {
            val task = GoogleSignIn.getSignedInAccountFromIntent(activityResult.data)
            // getResult throws ApiException when sign-in failed, so the success lambda only ever
            // receives a resolved account.
            val account = task.getResult(ApiException::class.java)
            GoogleSignSuccess(account)
        } catch (e: ApiException) {
            LogKit.d(javaClass.simpleName, e.statusCode.toString())
            // Status 12501 shows the cancel message, and every other status code shows the Google
            // Play message.
            if (e.statusCode == 12501) ToastKit.show(R.string.login_canceled)
            else ToastKit.show(R.string.not_installed_google_play)
        }
    }
    /**
     * The listener is empty, so the caller must attach its own listener to the returned task to
     * act on completion.
     */
    fun signOut(): Task<Void> = gsClient.signOut().addOnCompleteListener { }
    /**
     * Returns the last signed-in account, or null if nobody has signed in.
     */
    fun getAccount() = GoogleSignIn.getLastSignedInAccount(CommonApp.obtain())

}
