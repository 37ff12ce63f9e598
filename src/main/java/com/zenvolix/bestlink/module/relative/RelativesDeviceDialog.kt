/*
 * Shows a frameless dialog with a device's model name, its function text and a purchase link. The
 * companion helper creates the fragment, sets both string fields and shows it; initialize then
 * fills the two text views from those fields, and bindEvent wires the link.
 */
package com.zenvolix.bestlink.module.relative

import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonDialogFragment
import com.jstudio.jkit.ToastKit
import java.util.Locale

class RelativesDeviceDialog : CommonDialogFragment() {

    companion object {
        fun showDeviceDetail(manager: FragmentManager, modelName: String, functions: String) {
            RelativesDeviceDialog::class.java.newInstance().apply {
                setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                deviceModelName = modelName
                deviceFunctionsText = functions
                show(manager, null)
            }
        }
    }

    var deviceModelName: String? = null
    var deviceFunctionsText: String? = null

    override fun initialize() {
        // Uppercased with Locale.ROOT so the result does not depend on the device language, e.g.
        // "x1" becomes "X1"; a null name shows as empty text.
        view!!.findViewById<TextView>(R.id.deviceModel).text = deviceModelName?.uppercase(Locale.ROOT) ?: ""
        view!!.findViewById<TextView>(R.id.deviceFunctions).text = deviceFunctionsText
    }

    override fun bindEvent() {
        // The link only shows a toast and opens nothing.
        view!!.findViewById<View>(R.id.purchaseLink).setOnClickListener {
            ToastKit.show(R.string.stay_tune_for_new_function)
        }
    }

    override fun setViewLayout() = R.layout.dialog_fragment_relatives_device

}
