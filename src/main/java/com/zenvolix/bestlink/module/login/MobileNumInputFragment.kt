/*
 * Collects a phone number for login and hands it to MobileSendLoginAuthCodeFragment. The next-step
 * button is enabled only while the typed text passes StringKit.isPhone. Its click reads the field
 * again and passes that number as "arg1" with the "arg2" value forwarded unchanged.
 */
package com.zenvolix.bestlink.module.login

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.google.android.material.textfield.TextInputEditText
import com.jstudio.jkit.StringKit

class MobileNumInputFragment: CommonFragment() {
    /**
     * Falls back to an empty string when there are no arguments or no "arg2" entry.
     */
    private val userWXInfo: String by lazy { arguments?.getString("arg2") ?: "" }

    override fun setViewLayout(): Int = R.layout.fragment_mobile_input_num

    override fun initialize() {
        setAppBarTitle(R.string.input_phone_num)
        if (userWXInfo.isNotEmpty()){
            // The !! throws if the view or phoneHint is absent, so this needs the view already
            // created.
            view?.findViewById<TextView>(R.id.phoneHint)!!.setText(R.string.please_input_phone_num)
        }
    }

    override fun bindEvent() {
        view?.findViewById<View>(R.id.collapseAppBarLeftButton)!!.setOnClickListener {
            supportActivity.onBackPressed()
        }
        view?.findViewById<TextView>(R.id.phoneNum)!!.addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
            }
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }
            override fun afterTextChanged(editable: Editable?) {
                // Checked after every edit, so deleting one digit from a valid number disables the
                // button again.
                view?.findViewById<TextView>(R.id.nextStep)!!.isEnabled = editable != null && StringKit.isPhone(editable.toString())
            }
        })
        view?.findViewById<View>(R.id.nextStep)!!.setOnClickListener {
            start(MobileSendLoginAuthCodeFragment().apply {
                arguments = bundleOf(
                    "arg1" to this@MobileNumInputFragment.view?.findViewById<TextInputEditText>(R.id.phoneNum)!!.text.toString(),
                    "arg2" to userWXInfo
                )
            })
        }
    }
}
