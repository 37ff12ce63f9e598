/*
 * Shows a non-cancelable dialog for entering an ID card number and reports the entered text
 * through a callback. The show helper builds the dialog with fixed title and hint resources,
 * applies the frameless style and attaches the confirm callback before showing it. initialize
 * fills in the labels and the prefilled text, then keeps the confirm button enabled only while
 * StringKit.isSecondGenIdNum accepts the current text. bindEvent wires both buttons to hide the
 * keyboard, run their callback and dismiss the dialog.
 */
package com.zenvolix.bestlink.basic

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.zenvolix.bestlink.R
import com.jstudio.jkit.StringKit
import com.jstudio.jkit.UIKit

/**
 * 身份证号输入框
 */
class InputIdCardNumDialog(val titleRes: Int = 0, val hintRes: Int = 0, val defContent : String = "" , val yesRes: Int = R.string.confirm, val noRes: Int = R.string.cancel, val inputType: Int = InputType.TYPE_CLASS_TEXT, ) : CommonDialogFragment() {
    companion object {
        fun show(
            fragmentManager: FragmentManager,
            defContent: String = "",
            confirm: (String) -> Unit
        ) {
            // Only the title, hint and default content are passed, so the buttons keep their
            // default confirm and cancel labels and the field uses plain text input.
            val dialog = InputIdCardNumDialog(R.string.modify_id_card_num, R.string.input_id_num_here, defContent =  defContent)
            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            dialog.confirmBlock = confirm
            dialog.show(fragmentManager, null)
        }
    }

    /**
     * Receives the text exactly as it stands when confirm is clicked; the default does nothing.
     */
    var confirmBlock: (String) -> Unit = {}

    var cancelBlock: () -> Unit = {}

    override fun initialize() {
        // Back presses and outside touches do not close the dialog, so only the two buttons can
        // end it.
        isCancelable = false
        requireView().findViewById<TextView>(R.id.title).text = getString(titleRes)
        requireView().findViewById<EditText>(R.id.inputContent).hint = getString(hintRes)
        requireView().findViewById<TextView>(R.id.cancel).text = getString(noRes)
        requireView().findViewById<TextView>(R.id.confirm).text = getString(yesRes)
        requireView().findViewById<EditText>(R.id.inputContent).inputType = inputType
        requireView().findViewById<EditText>(R.id.inputContent).setText(defContent)
        // This runs 300 ms later, and does nothing if the view has been destroyed by then.
        requireView().findViewById<EditText>(R.id.inputContent).postDelayed({
            val root = view ?: return@postDelayed
            root.findViewById<EditText>(R.id.inputContent).requestFocus()
            supportActivity?.let { UIKit.showKeyboard(it, root.findViewById<EditText>(R.id.inputContent)) }
        }, 300)

        // The watcher is attached after setText, so the prefilled text does not trigger it; that
        // text is checked separately at the end of this method.
        requireView().findViewById<EditText>(R.id.inputContent).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // The Editable may be null, in which case null is passed to the check.
                requireView().findViewById<TextView>(R.id.confirm).isEnabled = StringKit.isSecondGenIdNum(s?.toString())
            }
        })
        // Sets the button's starting state for the prefilled text, because the watcher was
        // attached after that text was set.
        requireView().findViewById<TextView>(R.id.confirm).isEnabled = StringKit.isSecondGenIdNum(defContent)
    }

    override fun bindEvent() {

        requireView().findViewById<TextView>(R.id.confirm).setOnClickListener {
            supportActivity?.let { UIKit.hideKeyboard(it, requireView().findViewById<EditText>(R.id.inputContent)) }
            val content = requireView().findViewById<EditText>(R.id.inputContent).text.toString()
            // The callback runs before dismiss, while the dialog's view still exists.
            confirmBlock(content)
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener {
            supportActivity?.let { UIKit.hideKeyboard(it, requireView().findViewById<EditText>(R.id.inputContent)) }
            cancelBlock()
            dismiss()
        }
    }

    override fun setViewLayout(): Int =  R.layout.dialog_fragment_input

}
