/*
 * A dialog that either adds a new contact or edits an existing one, depending on whether contact
 * is set. initialize sets the title and either fills the fields from that contact or, for a new
 * one, restricts the name input. doExtra focuses the name field and opens the keyboard. The
 * confirm handler validates both fields, passes the result to one of the two callbacks, hides the
 * keyboard and dismisses. Set contact before initialize runs, and the callbacks before confirm is
 * tapped.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.text.InputFilter
import android.text.Spanned
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonDialogFragment
import com.zenvolix.bestlink.entity.FSeriesContact
import com.zenvolix.bestlink.network.HttpKit
import com.jstudio.jkit.StringKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import java.util.regex.Pattern

class FSeriesAddContactDialog : CommonDialogFragment() {

    /**
     * When non-null, the dialog is in edit mode and confirm changes this same object in place
     * before passing it to onContactChangedBlock.
     */
    var contact: FSeriesContact? = null
    var onContactCreatedBlock: ((FSeriesContact) -> Unit)? = null
    var onContactChangedBlock: ((FSeriesContact) -> Unit)? = null

    override fun initialize() {
        if (contact == null) {
            view?.findViewById<TextView>(R.id.contactTitle)?.setText(R.string.add_contact)
            // Name filters are installed only in add mode, so a name typed while editing has no
            // length or character limit.
            setNameLimit()
        } else {
            view?.findViewById<TextView>(R.id.contactTitle)?.setText(R.string.edit_contact)
            view?.findViewById<EditText>(R.id.name)?.setText(contact!!.contactName)
            view?.findViewById<EditText>(R.id.phone)?.setText(contact!!.contactPhone)
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.selectName).setOnClickListener {}
        requireView().findViewById<View>(R.id.selectPhoneContact).setOnClickListener {}
        requireView().findViewById<View>(R.id.cancel).setOnClickListener {
            supportActivity?.let {
                UIKit.hideKeyboard(it, requireView().findViewById(R.id.name))
            }
            dismiss()
        }
        requireView().findViewById<View>(R.id.confirm).setOnClickListener {
            val name = view?.findViewById<EditText>(R.id.name)?.text?.toString()
            val phone = view?.findViewById<EditText>(R.id.phone)?.text?.toString()
            // The name is checked first. Then the phone must be non-empty and pass
            // StringKit.isPhone. Otherwise the fill-phone toast shows and the dialog stays open.
            if (name.isNullOrEmpty()) {
                ToastKit.show(R.string.name_should_not_be_null)
            } else if (!phone.isNullOrEmpty() && StringKit.isPhone(phone)) {
                if (contact != null) {
                    contact!!.contactName = name
                    contact!!.contactPhone = phone
                    onContactChangedBlock?.invoke(contact!!)
                } else {
                    onContactCreatedBlock?.invoke(FSeriesContact(name, phone))
                }
                supportActivity?.let {
                    UIKit.hideKeyboard(it, requireView().findViewById(R.id.name))
                }
                this@FSeriesAddContactDialog.dismiss()
            } else {
                ToastKit.show(R.string.fill_phone_num)
            }
        }
    }

    override fun doExtra() {
        // Focus and keyboard wait 300 ms. The view is looked up again inside the runnable, so
        // nothing happens if it is gone by then.
        view?.findViewById<EditText>(R.id.name)?.postDelayed({
            view?.findViewById<EditText>(R.id.name)?.let { nameView ->
                nameView.requestFocus()
                supportActivity?.let {
                    UIKit.showKeyboard(it, nameView)
                }
            }
        }, 300)
    }

    private fun setNameLimit() {
        view?.findViewById<EditText>(R.id.name)?.filters =
            arrayOf(
                InputFilter.LengthFilter(if (HttpKit.currentLanguage == "EN") 20 else 6),
                // Rejects input containing anything but letters, digits or CJK characters
                object : InputFilter {
                    override fun filter(
                        source: CharSequence,
                        start: Int,
                        end: Int,
                        dest: Spanned,
                        dstart: Int,
                        dend: Int
                    ): CharSequence? {
                        val p =
                            Pattern.compile("[^a-zA-Z0-9\\u4E00-\\u9FA5]")
                        val m = p.matcher(source)
                        // Returning "" discards the whole inserted chunk if any character is
                        // outside the allowed set, while null accepts it unchanged. For example,
                        // pasting "ab-c" inserts nothing, but "abc" goes in.
                        return if (m.find()) "" else return null
                    }
                })
    }

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_f_series_add_contact
    }
}
