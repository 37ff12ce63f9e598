/*
 * Shows a frameless explanation of one heart rhythm reference image. The caller picks an index
 * into a fixed list of five entries, each holding an image, a name and a description. The dialog
 * fills its image and two text views from that entry and closes when the close button is tapped.
 */
package com.zenvolix.bestlink.module.data.heart

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonDialogFragment

class HrvImgExplainDialog : CommonDialogFragment() {
    private var position: Int = 0
    /**
     * Each Triple is (image, name string, description string), and the index comes from show.
     * Valid positions are therefore 0 to 4, and anything else throws when initialize reads the
     * list.
     */
    private val imgNameDescList = mutableListOf(
        Triple(R.mipmap.img_sinus_rhythm_detail, R.string.sinus_rhythm, R.string.sinus_rhythm_desc),
        Triple(
            R.mipmap.img_supraventricular_premature_beats_detail,
            R.string.sinus_rhythm_with_supraventricular_premature_beats,
            R.string.supraventricular_premature_beats_desc
        ),
        Triple(
            R.mipmap.img_ventricular_premature_beats_detail,
            R.string.sinus_rhythm_with_ventricular_premature_beats,
            R.string.ventricular_premature_beats_desc
        ),
        Triple(
            R.mipmap.img_persistent_atrial_fibrillation_detail,
            R.string.persistent_atrial_fibrillation_full_name,
            R.string.persistent_atrial_fibrillation_desc
        ),
        Triple(R.mipmap.img_paroxysmal_atrial_fibrillation_detail, R.string.sinus_rhythm_paroxysmal_atrial_fibrillation, R.string.paroxysmal_atrial_fibrillation_desc)
    )

    override fun setViewLayout(): Int = R.layout.dialog_fragment_hrv_img_explain

    override fun initialize() {
        // Views are looked up on the fragment's view, so this relies on that view already
        // existing. A missing view throws through the non-null assertion.
        imgNameDescList[position].apply {
            view?.findViewById<ImageView>(R.id.referImg)!!.setImageResource(first)
            view?.findViewById<TextView>(R.id.referName)!!.setText(second)
            view?.findViewById<TextView>(R.id.referDesc)!!.setText(third)
        }
    }

    override fun bindEvent() {
        view?.findViewById<View>(R.id.closeButton)!!.setOnClickListener {
            dismiss()
        }
    }

    companion object {
        fun show(fragmentManager: FragmentManager, position: Int) {
            // position is set on the new instance before show, so initialize sees the chosen
            // entry. Without this assignment the default of 0 would select the first entry.
            HrvImgExplainDialog::class.java.newInstance().apply {
                setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                this.position = position
            }.show(fragmentManager, null)
        }
    }
}
