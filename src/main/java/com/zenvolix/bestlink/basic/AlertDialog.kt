/*
 * A confirm/cancel dialog whose message and button labels are string resource ids passed to the
 * constructor. A button whose id is zero is hidden. A message set through setMessage takes
 * precedence over messageRes when initialize runs.
 */
package com.zenvolix.bestlink.basic

import android.view.View
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.jstudio.jkit.UIKit

class AlertDialog(private val messageRes: Int = 0, private val yesRes: Int = 0, private val noRes: Int = 0, private val confirmBlock: () -> Unit = {}, private val cancelBlock: () -> Unit = {}) : CommonDialogFragment() {

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_alert
    }

    private var titleString: String? = null
    private var messageString: String? = null

    override fun initialize() {


        // A non-empty messageString wins; otherwise messageRes is used.
        if (messageString.isNullOrEmpty()) requireView().findViewById<TextView>(R.id.message).setText(messageRes)
        else requireView().findViewById<TextView>(R.id.message).text = messageString

        // A zero noRes hides cancel; otherwise it is shown with that label.
        if (noRes == 0) UIKit.gone(requireView().findViewById<View>(R.id.cancel))
        else {
            UIKit.visible(requireView().findViewById<View>(R.id.cancel))
            requireView().findViewById<TextView>(R.id.cancel).setText(noRes)
        }

        if (yesRes == 0) UIKit.gone(requireView().findViewById<View>(R.id.confirm))
        else {
            UIKit.visible(requireView().findViewById<View>(R.id.confirm))
            requireView().findViewById<TextView>(R.id.confirm).setText(yesRes)
        }

    }

    override fun bindEvent() {
        // Each click runs its block first and then dismisses the dialog.
        requireView().findViewById<TextView>(R.id.confirm).setOnClickListener {
            confirmBlock.invoke()
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener {
            cancelBlock()
            dismiss()
        }
    }

    fun setTitle(title: String) {
        this.titleString = title
    }

    // Takes effect only if called before initialize reads messageString.
    fun setMessage(message: String) {
        this.messageString = message
    }
}
