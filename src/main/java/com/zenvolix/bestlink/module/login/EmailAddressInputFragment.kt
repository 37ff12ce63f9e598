/*
 * Collects an email address for registration (action 12) or password reset (action 13), taken from
 * the "arg1" argument, and hands the action and the entered text to EmailSendAuthCodeFragment as
 * "arg1" and "arg2". initialize adapts the title and, for reset, can pre-fill and lock the stored
 * user email. bindEvent wires back navigation, the login shortcut, email validation and the
 * next-step button, which reads the field's text at click time.
 */
package com.zenvolix.bestlink.module.login

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.google.android.material.textfield.TextInputEditText
import com.jstudio.jkit.UIKit

class EmailAddressInputFragment : CommonFragment() {

    // 12: register with email, 13: reset password via email
    private val action: Int by lazy {
        arguments?.getInt("arg1") ?: 12
    }

    override fun initialize() {
        setAppBarTitle(
            if (action == 12)
                R.string.register_with_email
            else
                R.string.input_email_address
        )

        if (action == 13) {
            requireView().findViewById<TextView>(R.id.accountHint).setText(R.string.reset_pwd_by_auth_code)
            UIKit.invisible(requireView().findViewById<View>(R.id.toLoginViaEmail))
            val registeredEmail = UserConfigMMKV.user?.email
            // Without a stored email the field stays editable and only the watcher's "@" rule
            // enables the next step.
            if (registeredEmail.isNullOrEmpty().not()) {
                val emailInput = requireView().findViewById<TextInputEditText>(R.id.email)
                emailInput.setText(UserConfigMMKV.user?.email)
                emailInput.isEnabled = false
                emailInput.alpha = 0.5f
                // Here only non-emptiness is checked, so a pre-filled value enables the button
                // even without an "@".
                requireView().findViewById<TextView>(R.id.nextStep).isEnabled = emailInput.text.toString().isNotEmpty()
            }
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton)
            .setOnClickListener { supportActivity.onBackPressed() }
        requireView().findViewById<View>(R.id.toLoginViaEmail).setOnClickListener {
            popTo(EmailLoginFragment::class.java, false)
        }
        requireView().findViewById<TextView>(R.id.email).apply {
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    // Example: "a@b" enables the button, while "ab" or an empty field disables it.
                    requireView().findViewById<TextView>(R.id.nextStep).isEnabled =
                        s.isNullOrEmpty().not() && s?.toString()?.contains("@") == true
                }
            })
        }
        requireView().findViewById<View>(R.id.nextStep).setOnClickListener {
            start(EmailSendAuthCodeFragment::class.java.newInstance().apply {
                arguments = bundleOf(
                    "arg1" to action,
                    "arg2" to this@EmailAddressInputFragment.requireView().findViewById<TextInputEditText>(R.id.email).text.toString()
                )
            })
        }
    }

    override fun setViewLayout(): Int = R.layout.fragment_email_input_address

}
