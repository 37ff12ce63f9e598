/*
 * A dialog that the back key and outside taps cannot close, leaving two exits. "Still disagree"
 * dismisses it and quits the app through AppKit. "Check protocol" passes true to
 * checkProtocolBlock, if one is set, and then dismisses.
 */
package com.zenvolix.bestlink.module.launch

import android.view.View
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonDialogFragment
import com.jstudio.jkit.AppKit

class ConfirmDisagreeDialog : CommonDialogFragment() {
    /**
     * The dialog only ever passes true; a null block means the check-protocol button simply closes
     * the dialog.
     */
    var checkProtocolBlock: ((Boolean) -> Unit)? = null
    override fun initialize() {
        setCancelable(false)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.stillDisagree).setOnClickListener {
            dismiss()
            // Dismiss runs before quit, so the dialog is gone before the app shuts down.
            AppKit.obtain().quit()
        }
        requireView().findViewById<View>(R.id.checkProtocol).setOnClickListener {
            checkProtocolBlock?.invoke(true)
            dismiss()
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_confirm_disagree
    }
}
