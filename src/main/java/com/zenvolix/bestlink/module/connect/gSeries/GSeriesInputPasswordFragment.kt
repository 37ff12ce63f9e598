/*
 * Collects a four-character device password and returns it to the fragment that opened this one.
 * On entry the code field gets focus and the keyboard opens. Confirm is enabled only when exactly
 * four characters are present. Confirming delivers the text as a RESULT_OK fragment result under
 * "arg1" and then pops back.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.app.Activity
import android.view.View
import android.widget.TextView

import androidx.core.os.bundleOf

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.view.VerificationAction
import com.zenvolix.bestlink.view.VerificationCodeEditText
import com.jstudio.jkit.UIKit

class GSeriesInputPasswordFragment : CommonFragment() {

    override fun setViewLayout(): Int {
        return R.layout.fragment_g_series_input_password
    }

    override fun initialize() {
        setAppBarTitle(R.string.input_device_password)
    }

    override fun doExtra() {
        requireView().findViewById<VerificationCodeEditText>(R.id.codeVerificationLayout).requestFocus()
        UIKit.showKeyboard(supportActivity, requireView().findViewById(R.id.codeVerificationLayout))
    }

    override fun bindEvent() {
        // Leaving through this button pops without setting any result.
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            pop()
        }

        requireView().findViewById<VerificationCodeEditText>(R.id.codeVerificationLayout)
            .setOnVerificationCodeChangedListener(object : VerificationAction.OnVerificationCodeChangedListener {
                override fun onInputCompleted(s: CharSequence?) {
                    (supportActivity as? CommonActivity)?.apply {
                        UIKit.hideKeyboard(this, requireView().findViewById(R.id.codeVerificationLayout))
                    }
                }

                override fun onVerCodeChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Three characters disable confirm, four enable it, and null text leaves it
                    // disabled.
                    requireView().findViewById<TextView>(R.id.confirm).isEnabled =
                        s != null && s.length == 4
                }
            })

        requireView().findViewById<View>(R.id.confirm).setOnClickListener {
            val code =
                requireView().findViewById<VerificationCodeEditText>(R.id.codeVerificationLayout).text
            // If the field's text is null, a null value is stored under arg1.
            setFragmentResult(Activity.RESULT_OK, bundleOf("arg1" to code?.toString()))
            pop()
        }
    }
}
