/*
 * Bottom dialog for filtering sport entries by intensity and duration with two chip groups. The
 * factory stores the starting selection and a callback, initialize checks the matching chips, and
 * bindEvent sends every chip change, plus the final choice on close, through that same callback.
 * Intensity travels as a grade string or null, and duration as an index from 0 to 4, or -1 for
 * none.
 */
package com.zenvolix.bestlink.module.home.health

import android.view.Gravity
import android.view.View
import androidx.fragment.app.DialogFragment
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonDialogFragment
import com.zenvolix.bestlink.basic.GlobalVar
import com.google.android.material.chip.ChipGroup

class FilterSportDialogFragment : CommonDialogFragment() {
    /**
     * Holds one of the five grade strings, or null. It changes only through the factory and the
     * intensity chip listener.
     */
    private var selectedIntensity: String? = null
    /**
     * Duration index 0 to 4, matching chip_a to chip_e; -1 means no duration chip is checked.
     */
    private var selectedDuration: Int = -1
    private var onDone: ((duration: Int, intensity: String?) -> Unit)? = null

    override fun onStart() {
        super.onStart()
        // Stretches the window to the full screen width while keeping its current height, and
        // docks it at the bottom edge.
        dialog?.window?.run {
            val wm = GlobalVar.obtain().screenWith
            val highDp = attributes.height
            setLayout(wm, highDp)
            setGravity(Gravity.BOTTOM)
        }
    }

    override fun initialize() {
        // With cancelling disabled, back presses and outside touches do not dismiss the dialog, so
        // the close button's dismiss call is the only way out shown here.
        setCancelable(false)
        // Null, or any string other than the five grades, leaves every intensity chip unchecked.
        when (selectedIntensity) {
            "LOW_GRADE" -> requireView().findViewById<ChipGroup>(R.id.intensityGroup).check(R.id.chip_1)
            "VERY_HIGH_GRADE" -> requireView().findViewById<ChipGroup>(R.id.intensityGroup).check(R.id.chip_4)
            "VERY_LOW_GRADE" -> requireView().findViewById<ChipGroup>(R.id.intensityGroup).check(R.id.chip_0)
            "MED_GRADE" -> requireView().findViewById<ChipGroup>(R.id.intensityGroup).check(R.id.chip_2)
            "HIGH_GRADE" -> requireView().findViewById<ChipGroup>(R.id.intensityGroup).check(R.id.chip_3)
        }
        when (selectedDuration) {
            0 -> requireView().findViewById<ChipGroup>(R.id.durationGroup).check(R.id.chip_a)
            1 -> requireView().findViewById<ChipGroup>(R.id.durationGroup).check(R.id.chip_b)
            2 -> requireView().findViewById<ChipGroup>(R.id.durationGroup).check(R.id.chip_c)
            3 -> requireView().findViewById<ChipGroup>(R.id.durationGroup).check(R.id.chip_d)
            4 -> requireView().findViewById<ChipGroup>(R.id.durationGroup).check(R.id.chip_e)
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.closeDialog).setOnClickListener {
            // On close, the values are read from the chip groups rather than the fields. For
            // example, chip_c and chip_3 report 2 and HIGH_GRADE.
            onDone?.invoke(
                when (requireView().findViewById<ChipGroup>(R.id.durationGroup).checkedChipId) {
                    R.id.chip_a -> 0
                    R.id.chip_b -> 1
                    R.id.chip_c -> 2
                    R.id.chip_d -> 3
                    R.id.chip_e -> 4
                    else -> -1
                },
                when (requireView().findViewById<ChipGroup>(R.id.intensityGroup).checkedChipId) {
                    R.id.chip_0 -> "VERY_LOW_GRADE"
                    R.id.chip_1 -> "LOW_GRADE"
                    R.id.chip_2 -> "MED_GRADE"
                    R.id.chip_3 -> "HIGH_GRADE"
                    R.id.chip_4 -> "VERY_HIGH_GRADE"
                    else -> null
                }
            )
            this@FilterSportDialogFragment.dismiss()
        }
        // Each change rewrites its own field and then sends both fields together, so the callback
        // can fire several times before the dialog closes.
        requireView().findViewById<ChipGroup>(R.id.intensityGroup).setOnCheckedChangeListener { _, checkedId ->
            selectedIntensity = when (checkedId) {
                R.id.chip_0 -> "VERY_LOW_GRADE"
                R.id.chip_1 -> "LOW_GRADE"
                R.id.chip_2 -> "MED_GRADE"
                R.id.chip_3 -> "HIGH_GRADE"
                R.id.chip_4 -> "VERY_HIGH_GRADE"
                else -> null
            }
            onDone?.invoke(selectedDuration, selectedIntensity)
        }
        requireView().findViewById<ChipGroup>(R.id.durationGroup).setOnCheckedChangeListener { _, checkedId ->
            selectedDuration = when (checkedId) {
                R.id.chip_a -> 0
                R.id.chip_b -> 1
                R.id.chip_c -> 2
                R.id.chip_d -> 3
                R.id.chip_e -> 4
                else -> -1
            }
            onDone?.invoke(selectedDuration, selectedIntensity)
        }
    }

    override fun setViewLayout(): Int = R.layout.dialog_fragment_filter_library

    companion object {
        fun newFilterDialog(
            intensityLev: String?,
            durationLev: Int,
            onDone: (duration: Int, intensity: String?) -> Unit
        ): CommonDialogFragment {
            // The fields are private, so this factory is how the starting selection and callback
            // get set. The no-frame style removes the default dialog frame.
            val fragment = FilterSportDialogFragment()
            fragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            fragment.selectedIntensity = intensityLev
            fragment.selectedDuration = durationLev
            fragment.onDone = onDone
            return fragment
        }
    }
}
