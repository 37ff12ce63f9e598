/*
 * Shows a full-width dialog pinned to the bottom of the screen, with two RulerView pickers and a
 * text label beside each for the current value. The companion show() builds the dialog, stores the
 * caller's callback and displays it. initialize() sets each ruler's range and copies its starting
 * value into its label, and bindEvent() keeps the labels in step while a ruler moves. Confirm
 * closes the dialog and passes both current ruler values, sBp first, to the stored callback.
 */
package com.zenvolix.bestlink.module.guide

import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonDialogFragment
import com.zenvolix.bestlink.basic.GlobalVar
import com.zenvolix.bestlink.view.RulerView

class BpInputRulerDialog : CommonDialogFragment() {

    /**
     * Set only by show(); when it is null, confirming still closes the dialog but reports nothing.
     */
    private var onSelectedBlock: ((Float, Float) -> Unit)? = null

    override fun onStart() {
        super.onStart()
        // The dialog's window exists by onStart, so the width and bottom gravity are applied here
        // while the current height is kept.
        dialog?.window?.let {
            it.setLayout(
                GlobalVar.obtain().screenWith,
                it.attributes.height
            )
            it.setGravity(Gravity.BOTTOM)
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_bp_input_ruler
    }

    override fun initialize() {
        requireView().apply {
            findViewById<RulerView>(R.id.sBpRuler).setValue(80f, 200f, 120f, 1f, 10)
            findViewById<RulerView>(R.id.dBpRuler).setValue(45f, 180f, 80f, 1f, 10)

            // The labels are read back from currentValue after setValue, so they show the ruler's
            // starting value with any fraction dropped by toInt().
            findViewById<TextView>(R.id.sBpValue).text =
                findViewById<RulerView>(R.id.sBpRuler).currentValue.toInt().toString()
            findViewById<TextView>(R.id.dBpValue).text =
                findViewById<RulerView>(R.id.dBpRuler).currentValue.toInt().toString()
        }
    }

    override fun bindEvent() {
        requireView().apply {
            findViewById<View>(R.id.cancel).setOnClickListener {
                dismiss()
            }
            findViewById<RulerView>(R.id.sBpRuler).setOnValueChangedListener {
                findViewById<TextView>(R.id.sBpValue).text = it.toInt().toString()
            }
            findViewById<RulerView>(R.id.dBpRuler).setOnValueChangedListener {
                findViewById<TextView>(R.id.dBpValue).text = it.toInt().toString()
            }
            // Both values are read from the root view captured by apply, so they are still
            // available after dismiss().
            findViewById<View>(R.id.confirm).setOnClickListener {
                dismiss()
                onSelectedBlock?.invoke(
                    findViewById<RulerView>(R.id.sBpRuler).currentValue,
                    findViewById<RulerView>(R.id.dBpRuler).currentValue
                )
            }
        }
    }

    companion object {
        fun show(
            fragmentManager: FragmentManager,
            confirm: ((sbp: Float, dbp: Float) -> Unit)
        ) {
            val fragment = BpInputRulerDialog::class.java.newInstance()
            fragment.setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            fragment.onSelectedBlock = confirm
            fragment.show(fragmentManager, null)
        }
    }
}
