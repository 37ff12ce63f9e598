/*
 * Runs the email-and-password login screen: it titles the app bar, keeps the login button enabled
 * only while both fields hold plausible input, and sends two links to EmailAddressInputFragment
 * with different arguments. Tapping login puts the typed credentials into a map, posts it, parses
 * the reply into a User, passes it to the App, then opens the home screen and finishes the hosting
 * activity. Views are looked up afresh through requireView on every event, so each handler needs
 * the fragment's view to exist when it runs.
 */
package com.zenvolix.bestlink.module.login

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.App
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.User
import com.zenvolix.bestlink.module.navigateToHome
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.showErrorToast
import com.google.android.material.textfield.TextInputEditText
import com.jstudio.jkit.JsonKit
import kotlinx.coroutines.delay
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class EmailLoginFragment : CommonFragment() {

    override fun initialize() {
        setAppBarTitle(R.string.input_email_address)
    }

    override fun bindEvent() {
        // The app bar's left button hands off to the activity's own back handling rather than
        // popping the fragment here.
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        // Login is enabled only for an address containing "@" and a password of at least 6 characters
        requireView().findViewById<TextView>(R.id.email).addTextChangedListener(object : TextWatcher {
            // The password field is read here because either field may change last, and the
            // password watcher below repeats the same check the other way round.
            override fun afterTextChanged(s: Editable?) {
                val userName = s?.toString()
                val password = requireView().findViewById<TextInputEditText>(R.id.password).text?.toString()
                if (userName.isNullOrEmpty() || password.isNullOrEmpty()) {
                    requireView().findViewById<TextView>(R.id.login).isEnabled = false
                } else {
                    // For example, "a@b" with "12345" gives false, while "a@b" with "123456" gives
                    // true.
                    requireView().findViewById<TextView>(R.id.login).isEnabled = userName.contains("@") && password.length >= 6
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        requireView().findViewById<TextView>(R.id.password).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val password = s?.toString()
                val userName = requireView().findViewById<TextInputEditText>(R.id.email).text?.toString()
                if (userName.isNullOrEmpty() || password.isNullOrEmpty()) {
                    requireView().findViewById<TextView>(R.id.login).isEnabled = false
                } else {
                    requireView().findViewById<TextView>(R.id.login).isEnabled = userName.contains("@") && password.length >= 6
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        requireView().findViewById<View>(R.id.toRegisterByEmail).setOnClickListener {
            // This link and forgetPassword open the same fragment, and only the arg1 value (12
            // here, 13 below) tells the two apart.
            start(EmailAddressInputFragment().apply {
                arguments = bundleOf(
                    "arg1" to 12
                )
            })
        }

        requireView().findViewById<View>(R.id.forgetPassword).setOnClickListener {
            start(EmailAddressInputFragment().apply {
                arguments = bundleOf(
                    "arg1" to 13
                )
            })
        }

        requireView().findViewById<View>(R.id.login).setOnClickListener {
            // execute takes four blocks: the login request, an error handler that toasts the
            // message, and a pair that shows and then dismisses the progress dialog.
            rxLifeScope.execute(
                {
                    // The field text is read at tap time rather than taken from the watchers, and
                    // loginType is always sent as the fixed number 6.
                    val requestBody = JsonKit.parseToJson(
                        hashMapOf<String, Any>(
                            "loginType" to 6,
                            "email" to requireView().findViewById<TextInputEditText>(R.id.email).text.toString(),
                            "password" to requireView().findViewById<TextInputEditText>(R.id.password).text.toString()
                        )
                    )
                    // The map's entries go into the body with a decrypt header of 1 and decoding
                    // turned on, and await suspends until BodyDataParser yields a User.
                    val user = RxHttp.postEncryptJson("/user/login/login")
                        .addAll(requestBody)
                        .addHeader("decrypt", "1")
                        .setDecoderEnabled(true)
                        .toParser(object : BodyDataParser<User>() {})
                        .await()
                    (CommonApp.obtain() as App).onSignIn(user)
                    // The 1000 ms pause sits between sign-in and navigation, so both the home
                    // screen and finish wait for it.
                    delay(1000)
                    navigateToHome(supportActivity)
                    // Finishing after navigation keeps the login activity off the back stack.
                    supportActivity.finish()
                },
                {
                    showErrorToast(it.getErrorMsg())
                },
                {
                    showProgressDialog(R.string.doing_login)
                },
                {
                    dismissProgressDialog()
                }
            )
        }
    }

    /**
     * This layout must contain every id looked up in bindEvent, or those lookups fail.
     */
    override fun setViewLayout(): Int {
        return R.layout.fragment_email_login
    }
}
