/*
 * Bottom dialog that lets the user pick a number on a RulerView and hands it back through
 * onSelectedBlock. show() copies its parameters into public properties before showing.
 * initialize() later reads them to fill the title and unit labels and to configure the ruler, so
 * they must be set before the view is created. Each value change from the ruler updates the
 * selectValue label, either cut to an integer or formatted by round(). Confirm passes the ruler's
 * current value to the callback and closes, while cancel only closes.
 */
package com.zenvolix.bestlink.basic

import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.view.RulerView
import com.jstudio.jkit.round

class RulerDialog: CommonDialogFragment() {

    var title: String? = null
    var unitString: String? = null
    var minValue: Float = 0f
    var maxValue: Float = 0f
    var defValue: Float = 0f
    /**
     * Step between ruler values, passed to RulerView.setValue together with preCount; show()
     * defaults them to 1 and 10.
     */
    var unit: Float = 0f
    var preCount = 0
    /**
     * Affects only the label: 12.7 shows as "12", but onSelectedBlock still gets the ruler's
     * Float.
     */
    var isDiscardDecimal: Boolean = false


    /**
     * When null, confirm only dismisses.
     */
    var onSelectedBlock: ((Float) -> Unit)? = null


    companion object {
        fun show(
            fragmentManager: FragmentManager,
            title: String,
            unitString: String,
            minValue: Float,
            maxValue: Float,
            defValue: Float,
            unit: Float = 1f,
            preCount: Int = 10,
            isDiscardDecimal: Boolean = false,
            onSelectedBlock: ((Float) -> Unit)? = null
        ) {
            val it = RulerDialog::class.java.newInstance()
            it.setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            it.title = title
            it.unitString = unitString
            it.minValue = minValue
            it.maxValue = maxValue
            it.defValue = defValue
            it.unit = unit
            it.preCount = preCount
            it.isDiscardDecimal = isDiscardDecimal
            it.onSelectedBlock = onSelectedBlock
            it.show(fragmentManager, null)
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.run {
            // Stretches the window to the screen width from GlobalVar, keeps its current height
            // and pins it to the bottom edge.
            setLayout(
                GlobalVar.obtain().screenWith,
                attributes.height
            )
            setGravity(Gravity.BOTTOM)
        }
    }

    override fun setViewLayout() = R.layout.dialog_fragment_ruler

    override fun initialize() {
        requireView().findViewById<TextView>(R.id.pickValueTitle).text = title
        requireView().findViewById<TextView>(R.id.selectUnit).text = unitString
        // Registered before setValue below, so any change the ruler reports while applying the
        // default already reaches the label.
        requireView().findViewById<RulerView>(R.id.rulerView).setOnValueChangedListener {
            requireView().findViewById<TextView>(R.id.selectValue).text = if (isDiscardDecimal) it.toInt().toString() else it.round()
        }
        requireView().findViewById<RulerView>(R.id.rulerView).setValue(minValue, maxValue, defValue, unit, preCount)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<View>(R.id.confirm).setOnClickListener {
            // Takes the value from the ruler itself at tap time, not from the label text.
            onSelectedBlock?.invoke(requireView().findViewById<RulerView>(R.id.rulerView).getCurrentValue())
            dismiss()
        }
    }

}
