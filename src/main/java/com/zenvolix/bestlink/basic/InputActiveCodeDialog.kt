/*
 * Collects an activation code for a device identified by its MAC address, either typed in or
 * filled in from a QR scan. The companion input() builds the dialog, stores the callback and MAC,
 * then shows it. initialize() shows the MAC, and bindEvent() wires the three buttons. Confirm
 * passes the non-empty text and the dialog itself to onConfirm without dismissing, so the caller
 * decides when to close it. The scan button opens DeviceScanQRCodeActivity, whose result is
 * written back into the same input field.
 */
package com.zenvolix.bestlink.basic

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.module.connect.DeviceScanQRCodeActivity
import com.jstudio.jkit.ToastKit

class InputActiveCodeDialog : CommonDialogFragment() {

    var onConfirm: ((String, InputActiveCodeDialog) -> Unit)? = null
    /**
     * Must be assigned before initialize() reads it, or a lateinit access error is thrown; input()
     * sets it before show().
     */
    lateinit var mac: String

    companion object {
        fun input(
            fragmentManager: FragmentManager,
            mac: String,
            action: (String, InputActiveCodeDialog) -> Unit
        ) {
            val dialog = InputActiveCodeDialog::class.java.newInstance()
            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            dialog.onConfirm = action
            dialog.mac = mac
            dialog.show(fragmentManager, null)
        }
    }

    override fun initialize() {
        view?.findViewById<TextView>(R.id.macAddress)!!.text = "MAC: $mac"
    }

    override fun bindEvent() {
        view?.findViewById<View>(R.id.confirm)!!.setOnClickListener {
            // Only an empty field is rejected, so a code made only of spaces still reaches
            // onConfirm.
            if (view?.findViewById<EditText>(R.id.inputContent)!!.text.isNullOrEmpty()) {
                ToastKit.show(R.string.please_input_active_code)
            } else {
                onConfirm?.invoke(
                    view?.findViewById<EditText>(R.id.inputContent)!!.text.toString(),
                    this
                )
            }
        }
        view?.findViewById<View>(R.id.toScan)!!.setOnClickListener {
            Intent(requireContext(), DeviceScanQRCodeActivity::class.java)
                .apply { putExtra("operateAction", 3) }
                .run { scanQRCodeResult.launch(this) }
        }
        view?.findViewById<View>(R.id.cancel)!!.setOnClickListener {
            dismiss()
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_input_active_code
    }

    // Puts the code returned by the QR scanner into the input field
    private val scanQRCodeResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A missing arg1 extra leaves the field unchanged.
            val code = result.data?.getStringExtra("arg1") ?: return@registerForActivityResult
            view?.findViewById<EditText>(R.id.inputContent)!!.setText(code)
        }
    }
}
