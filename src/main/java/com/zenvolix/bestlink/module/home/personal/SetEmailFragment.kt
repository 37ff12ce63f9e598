/*
 * Runs the first step of setting or changing an email. It reads the host activity's isEmailExist
 * flag to pick the title, hides two views of a shared email-entry layout, and enables the next
 * button only for plausible input. Tapping next pushes EmailSendAuthCodeFragment with the typed
 * address and records that address on the host as newEmail.
 */
package com.zenvolix.bestlink.module.home.personal

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.module.login.EmailSendAuthCodeFragment
import com.google.android.material.textfield.TextInputEditText
import com.jstudio.jkit.gone

class SetEmailFragment : CommonFragment() {

    override fun setViewLayout(): Int {
        return R.layout.fragment_email_input_address
    }

    /**
     * Lazy cast that assumes this fragment only sits in SetEmailActivity; any other host throws
     * ClassCastException on first use.
     */
    private val setEmailActivity : SetEmailActivity by lazy { supportActivity as SetEmailActivity }

    override fun initialize() {
        if (setEmailActivity.isEmailExist) {
            setAppBarTitle(R.string.change_email)
        } else {
            setAppBarTitle(R.string.set_email)
        }
        requireView().findViewById<View>(R.id.accountHint).gone()
        requireView().findViewById<View>(R.id.toLoginViaEmail).gone()
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        requireView().findViewById<TextInputEditText>(R.id.email).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                requireView().findViewById<TextView>(R.id.nextStep).run {
                    // Only a non-empty address containing "@" passes, so "a@" enables the button
                    // while "abc" or empty text keeps it disabled.
                    isEnabled = !s.isNullOrEmpty() && s.toString().contains("@")
                }
            }
        })
        requireView().findViewById<View>(R.id.nextStep).setOnClickListener {
            val email1 = EmailSendAuthCodeFragment().apply {
                // arg1 is the fixed value 14 and arg2 is the address as typed, read at the moment
                // of the tap.
                arguments = bundleOf(
                    "arg1" to 14,
                    "arg2" to this@SetEmailFragment.requireView().findViewById<TextInputEditText>(R.id.email).text.toString()
                )
            }
            start(email1)
            setEmailActivity.newEmail =
                requireView().findViewById<TextInputEditText>(R.id.email).text.toString()
        }
    }
}
