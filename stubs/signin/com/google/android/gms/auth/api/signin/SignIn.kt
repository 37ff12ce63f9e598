// Stands in for Google Sign-In (com.google.android.gms.auth.api.signin): there is no Google account here, so no one
// is signed in and every sign-in result is an ApiException with status 12501 (SIGN_IN_CANCELLED).
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

class GoogleSignInOptions private constructor() {
    /**
     * The given options are dropped and requestEmail adds nothing, unlike Play services, whose
     * Builder copies them and adds the email scope.
     */
    class Builder(options: GoogleSignInOptions) {
        fun requestEmail() = this
        fun build() = GoogleSignInOptions()
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions()
    }
}

class GoogleSignInAccount private constructor(
    val id: String?, val email: String?, val displayName: String?, val givenName: String?, val photoUrl: Uri?
)

class GoogleSignInClient internal constructor(context: Context, options: GoogleSignInOptions) {
    val signInIntent = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")

    fun signOut(): Task<Void> = Task.forResult(null)
}

object GoogleSignIn {
    private const val SIGN_IN_CANCELLED = 12501

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(context, options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> =
        Task.forException(ApiException(SIGN_IN_CANCELLED))

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = null
}
