/*
 * Shows a bottom-anchored date picker as a dialog fragment and reports the chosen Date through a
 * callback. The companion show sets the callback, bounds and initial date on a fresh instance.
 * initialize then embeds the picker view in this dialog's own container.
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

class DatePickerDialog : CommonDialogFragment() {
    companion object {
        fun show(
            fragmentManager: FragmentManager,
            defaultDate: Calendar? = null,
            minDate: Calendar? = null,
            maxDate: Calendar? = null,
            onSelectedBlock: ((Date) -> Unit)? = null
        ) {
            // The callback and dates are assigned directly to the instance's fields before it is
            // shown.
            DatePickerDialog::class.java.newInstance().apply {
                setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                this.onSelectedDate = onSelectedBlock
                this.minDate = minDate
                this.maxDate = maxDate
                // A null defaultDate keeps the field's value, which is the time at which the
                // dialog was created.
                if (defaultDate != null) {
                    this.defaultDate = defaultDate
                }
            }.show(fragmentManager, null)
        }
    }

    private var onSelectedDate: ((Date) -> Unit)? = null
    private var defaultDate = Calendar.getInstance()
    private var minDate: Calendar? = null
    private var maxDate: Calendar? = null

    /**
     * Widens the window to GlobalVar's screenWith, keeps its current height and pins it to the
     * bottom edge.
     */
    override fun onStart() {
        super.onStart()
        dialog?.run {
            window?.run {
                setLayout(GlobalVar.obtain().screenWith, attributes.height)
                setGravity(Gravity.BOTTOM)
            }
        }
    }

    override fun initialize() {
        view?.findViewById<TextView>(R.id.pickDateTimeTitle)!!.setText(R.string.choose_date)
        // This callback runs only when returnData is called, which happens only from the confirm
        // button.
        val pickerBuilder = TimePickerBuilder(
            context
        ) { date, _ ->
            onSelectedDate?.invoke(date)
        }
            .setLayoutRes(R.layout.view_picker_view) {}
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .setLabel("", "", "", "", "", "")
            .setContentTextSize(20)
            .setTitleSize(15)
            .setSubCalSize(15)
            .isCenterLabel(false)
            .setDecorView(view?.findViewById(R.id.pickerContainer))
            .isDialog(false)
            .setDividerColor(forAttrColor(supportActivity!!, R.attr.divider_1))
            .setOutSideColor(forAttrColor(supportActivity!!, R.attr.windowBg_1))
            .setTextColorOut(forColor(R.color.gray))
            .setTextColorCenter(forColor(R.color.theme))
            .setOutSideCancelable(false)
            .setGravity(Gravity.CENTER)

        // With only minDate given, the range ends now. For example, a minDate one year back allows
        // dates from then until today. A maxDate given without minDate is ignored.
        if (minDate != null) {
            if (maxDate != null) {
                pickerBuilder.setRangDate(minDate, maxDate)
            } else {
                pickerBuilder.setRangDate(minDate, Calendar.getInstance())
            }
        }

        pickerBuilder.setDate(defaultDate)

        val pickerView = pickerBuilder.build()

        pickerView.show(false)

        // swallow clicks on the picker container
        pickerView.dialogContainerLayout.setOnClickListener { }

        // The back key does not close the embedded picker.
        pickerView.setKeyBackCancelable(false)

        // Cancel closes the dialog without calling onSelectedDate.
        view?.findViewById<View>(R.id.cancel)!!.setOnClickListener { dismiss() }
        view?.findViewById<View>(R.id.confirm)!!.setOnClickListener {
            pickerView.returnData()
            dismiss()
        }
    }

    override fun setViewLayout(): Int = R.layout.dialog_fragment_picker
}
