/*
 * Shows a full-width, bottom-anchored dialog with a wheel picker that offers only the year. The
 * companion show() sets the callback and starting date before the fragment is shown, and
 * initialize() builds the picker inside the dialog's own layout. The chosen date reaches the
 * callback only when confirm is tapped.
 */
package com.zenvolix.bestlink.basic

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.forColor
import java.util.Calendar
import java.util.Date

class YearPickerDialog : CommonDialogFragment() {
    /**
     * Starts at the current time and is replaced only when show() receives a non-null calendar.
     */
    private var defaultDate = Calendar.getInstance()
    private var onSelectedDate: ((Date) -> Unit)? = null
    private var maxDate: Calendar? = null

    override fun onStart() {
        super.onStart()
        dialog?.window?.let { window ->
            window.setLayout(GlobalVar.obtain().screenWith, window.attributes.height)
            window.setGravity(Gravity.BOTTOM)
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_picker
    }

    override fun initialize() {
        view!!.findViewById<TextView>(R.id.pickDateTimeTitle).setText(R.string.choose_year)
        // This lambda fires when returnData() is called from the confirm handler, not on each
        // scroll.
        val pickerBuilder = TimePickerBuilder(context) { date, v ->
            onSelectedDate?.invoke(date)
        }
            .setLayoutRes(R.layout.view_picker_view) {}
            .setType(booleanArrayOf(true, false, false, false, false, false))
            .setLabel("", "", "", "", "", "")
            .setContentTextSize(20)
            .setTitleSize(15).setSubCalSize(15)
            .isCenterLabel(false)
            .setDecorView(view?.findViewById<ViewGroup>(R.id.pickerContainer))
            .isDialog(false)
            .setDividerColor(forAttrColor(supportActivity!!, R.attr.divider_1))
            .setOutSideColor(forAttrColor(supportActivity!!, R.attr.windowBg_1))
            .setTextColorOut(forColor(R.color.gray))
            .setTextColorCenter(forColor(R.color.theme))
            .setOutSideCancelable(false)
            .setGravity(Gravity.CENTER)
        pickerBuilder.setDate(defaultDate)
        val pickerView = pickerBuilder.build()
        pickerView.show(false)
        val dialogContainerLayout = pickerView.dialogContainerLayout
        // An empty listener makes the container clickable, so taps on it are consumed.
        dialogContainerLayout.setOnClickListener {

        }
        pickerView.setKeyBackCancelable(false)
        view!!.findViewById<View>(R.id.cancel).setOnClickListener {
            dismiss()
        }
        // returnData() runs before dismiss() so the callback gets the wheel's current date.
        view!!.findViewById<View>(R.id.confirm).setOnClickListener {
            pickerView.returnData()
            dismiss()
        }
    }

    companion object {
        fun show(
            fragmentManager: FragmentManager,
            defaultDate: Calendar? = null,
            onSelectedBlock: ((Date) -> Unit)? = null
        ) {
            val frag = YearPickerDialog()
            frag.setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            frag.onSelectedDate = onSelectedBlock
            // A null argument keeps the current-time default.
            if (defaultDate != null) {
                frag.defaultDate = defaultDate
            }
            frag.show(fragmentManager, null)
        }

    }
}
