/*
 * Shows a dialog with a title, an auto-complete text field and confirm and cancel buttons, all
 * configured from constructor arguments. initialize fills the labels and field settings, focuses
 * the field and opens the keyboard after 300 ms, and attaches an adapter that suggests dataList
 * entries. bindEvent wires the buttons: each hides the keyboard, runs confirmBlock or cancelBlock,
 * then dismisses. Callers assign the two blocks before a button is tapped.
 */
package com.zenvolix.bestlink.basic

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Filter
import android.widget.TextView

import androidx.annotation.StringRes

import com.zenvolix.bestlink.R
import com.jstudio.jkit.UIKit

class AutoInputDialog(
    @StringRes private val messageRes: Int = 0,
    @StringRes private val hintRes: Int = 0,
    private val defContent: String? = "",
    private val dataList: List<String> = emptyList(),
    @StringRes private val yesRes: Int = R.string.confirm,
    @StringRes private val noRes: Int = R.string.cancel,
    private val maxLength: Int = 30,
    private val inputType: Int = InputType.TYPE_CLASS_TEXT,
) : CommonDialogFragment() {

    /**
     * Assigned only in initialize, so reading it earlier throws.
     */
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Receives the field's Editable itself rather than a String, so its content reflects the field
     * whenever it is read.
     */
    var confirmBlock: (Editable) -> Unit = {}
    var cancelBlock: () -> Unit = {}

    @SuppressLint("NewApi")
    override fun initialize() {
        // Back presses and outside taps do not close the dialog, so it closes only through the two
        // buttons, each of which runs its block.
        isCancelable = false
        requireView().findViewById<TextView>(R.id.title).setText(messageRes)
        requireView().findViewById<AutoCompleteTextView>(R.id.autoInputContent).setHint(hintRes)
        requireView().findViewById<TextView>(R.id.cancel).setText(noRes)
        requireView().findViewById<TextView>(R.id.confirm).setText(yesRes)
        // The filter is set before setText, so a defContent longer than maxLength is cut; with the
        // default 30, a 40-character default keeps its first 30 characters.
        requireView().findViewById<AutoCompleteTextView>(R.id.autoInputContent).filters = arrayOf(
            InputFilter.LengthFilter(
                maxLength
            )
        )
        requireView().findViewById<AutoCompleteTextView>(R.id.autoInputContent)
            .setInputType(inputType)
        requireView().findViewById<AutoCompleteTextView>(R.id.autoInputContent).setText(defContent)
        // Focus the input and show the keyboard shortly after the dialog appears
        requireView().findViewById<AutoCompleteTextView>(R.id.autoInputContent).postDelayed({
            // The dialog may be dismissed within the 300 ms, leaving view null; the focus step is
            // then skipped.
            val root = view ?: return@postDelayed
            root.findViewById<AutoCompleteTextView>(R.id.autoInputContent).requestFocus()
            supportActivity?.let {
                UIKit.showKeyboard(it, root.findViewById(R.id.autoInputContent))
            }
        }, 300)
        // The adapter starts empty, so suggestions appear only once the field filters on typed
        // text.
        adapter = AutoInputAdapter(requireActivity().baseContext, R.layout.item_rv_auto_text)
        requireView().findViewById<AutoCompleteTextView>(R.id.autoInputContent).setAdapter(adapter)
    }

    @SuppressLint("NewApi")
    override fun bindEvent() {
        requireView().findViewById<TextView>(R.id.confirm).setOnClickListener {
            // An empty field makes the tap do nothing and keeps the dialog open.
            if (requireView().findViewById<AutoCompleteTextView>(R.id.autoInputContent).text.isNullOrEmpty()) return@setOnClickListener
            supportActivity?.let {
                UIKit.hideKeyboard(it, requireView().findViewById(R.id.autoInputContent))
            }
            confirmBlock.invoke(requireView().findViewById<AutoCompleteTextView>(R.id.autoInputContent).text)
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.cancel).setOnClickListener {
            supportActivity?.let {
                UIKit.hideKeyboard(it, requireView().findViewById(R.id.autoInputContent))
            }
            cancelBlock.invoke()
            dismiss()
        }
    }

    override fun setViewLayout(): Int = R.layout.dialog_fragment_auto_input

    inner class AutoInputAdapter(context: Context, resId: Int) :
        ArrayAdapter<String>(context, resId) {

        override fun getFilter(): Filter {
            return object : Filter() {
                override fun performFiltering(constraint: CharSequence?): FilterResults {
                    val results = FilterResults()
                    // With a null constraint, values stay null and publishResults returns early,
                    // so the previous suggestions remain.
                    constraint ?: return results
                    // Matches anywhere in an entry, ignoring case: typing "ho" against ["Home",
                    // "phone"] keeps both.
                    val filter = dataList.filter { it.contains(constraint, ignoreCase = true) }
                    results.values = filter
                    results.count = filter.size
                    return results
                }

                @Suppress("UNCHECKED_CAST")
                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    results ?: return
                    val filter = results.values as? MutableList<String> ?: return
                    // The adapter's contents are replaced with the matches before the list is
                    // notified.
                    this@AutoInputAdapter.clear()
                    this@AutoInputAdapter.addAll(filter)
                    this@AutoInputAdapter.notifyDataSetChanged()
                }
            }
        }
    }
}
