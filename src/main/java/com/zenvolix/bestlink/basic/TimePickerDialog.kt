/*
 * Shows a bottom sheet with an hour-and-minute wheel picker and reports the chosen time through a
 * callback on confirm. show stores the callback and optional start date on the fragment before
 * showing it. initialize then builds the picker inside the sheet, preselected to that date. Cancel
 * closes without reporting, while confirm reads the wheels, which fires the callback, and then
 * closes.
 */
package com.zenvolix.bestlink.basic

import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.forColor
import java.util.Calendar
import java.util.Date

class TimePickerDialog : CommonDialogFragment() {
    private var onSelectedDate: ((Date) -> Unit)? = null
    /**
     * Defaults to the moment the fragment is created; show replaces it only when a non-null
     * Calendar is passed.
     */
    private var defaultDate: Calendar = Calendar.getInstance()

    companion object {
        fun show(fragmentManager: FragmentManager, defaultDate: Calendar? = null, onSelectedBlock: ((date: Date) -> Unit)? = null) {
            val dialog = TimePickerDialog()
            dialog.setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            dialog.onSelectedDate = onSelectedBlock
            if (defaultDate != null) {
                dialog.defaultDate = defaultDate
            }
            dialog.show(fragmentManager, null)
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setLayout(GlobalVar.obtain().screenWith, attributes.height)
            setGravity(Gravity.BOTTOM)
        }
    }

    override fun initialize() {
        requireView().findViewById<TextView>(R.id.pickDateTimeTitle).setText(R.string.choose_time)

        // The builder's callback forwards the picked Date to onSelectedDate, and it fires only
        // when returnData is called from the confirm button.
        val pickerView = TimePickerBuilder(context) { date, _ ->
            onSelectedDate?.invoke(date)
        }
            .setLayoutRes(R.layout.view_picker_view) { }
            .setType(booleanArrayOf(false, false, false, true, true, false))
            .setLabel("", "", "", "", "", "")
            .setContentTextSize(20).setTitleSize(15).setSubCalSize(15)
            .isCenterLabel(false)
            .setDecorView(requireView().findViewById(R.id.pickerContainer))
            .isDialog(false)
            .setDividerColor(forAttrColor(supportActivity!!, R.attr.divider_1))
            .setOutSideColor(forAttrColor(supportActivity!!, R.attr.windowBg_1))
            .setTextColorOut(forColor(R.color.gray))
            .setTextColorCenter(forColor(R.color.theme))
            .setOutSideCancelable(false)
            .setGravity(Gravity.CENTER)
            .setDate(defaultDate)
            .build()
        // The picker is placed into pickerContainer through setDecorView instead of opening its
        // own dialog. setType shows only the hour and minute wheels, and the empty labels drop the
        // unit text. show(false) displays it without animation.
        pickerView.show(false)
        // An empty click listener makes the container consume taps.
        pickerView.dialogContainerLayout.setOnClickListener { }
        pickerView.setKeyBackCancelable(false)

        requireView().findViewById<View>(R.id.cancel).setOnClickListener { dismiss() }
        requireView().findViewById<View>(R.id.confirm).setOnClickListener {
            // returnData triggers the builder callback before dismiss tears down the view.
            pickerView.returnData()
            dismiss()
        }
    }

    override fun setViewLayout() = R.layout.dialog_fragment_picker
}
