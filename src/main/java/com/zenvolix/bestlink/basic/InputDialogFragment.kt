/*
 * Shows a modal text prompt whose title, hint, button labels, default text, length limit and input
 * type all come from constructor arguments. initialize() fills the views, then focuses the field
 * and opens the keyboard 300 ms later. Each button hides the keyboard, runs its block, then
 * dismisses.
 */
package com.zenvolix.bestlink.basic

import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.widget.EditText
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.tools.EmojiFilter
import com.jstudio.jkit.UIKit

class InputDialogFragment(
    private val messageRes: Int = 0,
    private val hintRes: Int = 0,
    private val defContent:String? = "",
    private val yesRes: Int = R.string.confirm,
    private val noRes: Int = R.string.cancel,
    private val maxLength: Int = 30,
    private val inputType: Int = InputType.TYPE_CLASS_TEXT,
) : CommonDialogFragment() {
    /**
     * Runs before dismiss() and receives the field's Editable.
     */
    var confirmBlock: (Editable) -> Unit = {}
    var cancelBlock: () -> Unit = {}

    override fun initialize() {
        // Back presses and outside taps do not close the dialog, which leaves the buttons to end
        // it.
        setCancelable(false)
        view?.findViewById<TextView>(R.id.title)!!.setText(messageRes)
        view?.findViewById<EditText>(R.id.inputContent)!!.setHint(hintRes)
        view?.findViewById<TextView>(R.id.cancel)!!.setText(noRes)
        view?.findViewById<TextView>(R.id.confirm)!!.setText(yesRes)
        view?.findViewById<EditText>(R.id.inputContent)!!.filters = arrayOf(
            InputFilter.LengthFilter(maxLength),
            EmojiFilter()
        )
        view?.findViewById<EditText>(R.id.inputContent)!!.inputType = inputType
        // Set after the filters, so defContent is also cut to maxLength (30 by default); a null
        // defContent leaves the field empty.
        view?.findViewById<EditText>(R.id.inputContent)!!.setText(defContent)
        view?.findViewById<EditText>(R.id.inputContent)!!.postDelayed({
            // The delayed task can run after the view is gone, so it returns on a null view.
            val root = view ?: return@postDelayed
            root.findViewById<EditText>(R.id.inputContent).requestFocus()
            supportActivity?.let { UIKit.showKeyboard(it, root.findViewById<EditText>(R.id.inputContent)) }
        }, 300)
    }

    override fun bindEvent() {
        view?.findViewById<TextView>(R.id.confirm)!!.setOnClickListener {
            supportActivity?.let { UIKit.hideKeyboard(it, requireView().findViewById<EditText>(R.id.inputContent)) }
            val editable = requireView().findViewById<EditText>(R.id.inputContent).text
            confirmBlock(editable)
            dismiss()
        }
        view?.findViewById<TextView>(R.id.cancel)!!.setOnClickListener {
            supportActivity?.let { UIKit.hideKeyboard(it, requireView().findViewById<EditText>(R.id.inputContent)) }
            cancelBlock()
            dismiss()
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_input
    }
}
