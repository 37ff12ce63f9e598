/*
 * Shows a full-width dialog anchored to the bottom of the screen, with a title and body text.
 * showContent stores both strings on the new instance before calling show, and initialize later
 * copies them into the layout's two text views.
 */
package com.zenvolix.bestlink.basic

import android.view.Gravity
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.zenvolix.bestlink.R

class DescriptionDialog : CommonDialogFragment() {

    companion object {

        fun showContent(fragmentManager: FragmentManager, title: String, content: String) {
            // The title and content are kept in plain fields on this instance, not in fragment
            // arguments.
            val dialog = DescriptionDialog::class.java.newInstance()
            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            dialog.title = title
            dialog.content = content
            dialog.show(fragmentManager, null)
        }
    }

    private var title: String? = null
    private var content: String? = null


    override fun onStart() {
        super.onStart()
        dialog?.window?.let {
            // The width comes from GlobalVar's screenWith, and the window's current height is
            // passed back unchanged, so only the width is forced.
            it.setLayout(
                GlobalVar.obtain().screenWith,
                it.attributes.height
            )
            it.setGravity(Gravity.BOTTOM)
        }
    }

    override fun initialize() {
        requireView().findViewById<TextView>(R.id.explainTitle).text = title
        requireView().findViewById<TextView>(R.id.explainContent).text = content

    }

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_explain
    }

}
