/*
 * Shows a contact dialog whose confirm button closes it. bindEvent needs the fragment's view to
 * exist already.
 */
package com.zenvolix.bestlink.module.home.personal

import android.view.View
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonDialogFragment

class ContactUsDialog : CommonDialogFragment() {

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_contact_us
    }

    override fun bindEvent() {
        view!!.findViewById<View>(R.id.confirm).setOnClickListener {
            dismiss()
        }
    }

}
