/*
 * Shows a month calendar pinned to the bottom of the screen and reports the day the user taps,
 * then closes. Days after today are blocked, and for each month shown it asks the server which
 * days already have measurements for the given type and user, and marks those days. The factory
 * sets the fields, initialize fills the month header, bindEvent wires the buttons and calendar
 * listeners, and doExtra scrolls to the starting month and does the first fetch. Every month
 * change after that triggers a new fetch.
 */
package com.zenvolix.bestlink.basic

import android.view.Gravity
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.CalendarScheme
import com.zenvolix.bestlink.network.BodyArrayParser
import com.zenvolix.bestlink.network.execute
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarView
import com.jstudio.jkit.TimeKit
import kotlinx.android.synthetic.main.dialog_fragment_calendar_view.*
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.RxHttpNoBodyParam

class CalendarDialog : CommonDialogFragment() {

    companion object {
        /**
         * 创建用于选择日期的对话框
         * @param onSelectedBlock 回调选中的日期
         */
        fun newSelectedDateDialog(
            measureItemType: String,
            uId: String,
            defaultDate: Calendar,
            onSelectedBlock: (Calendar) -> Unit
        ): CommonDialogFragment {
            // The values are assigned straight onto the new instance's fields rather than passed
            // as fragment arguments.
            return CalendarDialog::class.java.newInstance().apply {
                setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                this.measureItemType = measureItemType
                this.uId = uId
                this.defaultDate = defaultDate
                this.onSelectedDate = onSelectedBlock
            }
        }
    }

    /**
     * When this stays empty, fetchHasMeasuredDate returns early, so no days are marked.
     */
    var measureItemType: String = ""
    private var uId: String = ""

    /**
     * When this is null, the dialog opens on today instead.
     */
    private var defaultDate: Calendar? = null
    private var onSelectedDate: ((Calendar) -> Unit)? = null

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_calendar_view
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.run {
            // Full screen width at the current height, anchored to the bottom edge.
            setLayout(GlobalVar.obtain().screenWith, attributes.height)
            setGravity(Gravity.BOTTOM)
        }
        // Refreshed on each start so the future-day block uses the current day.
        today = java.util.Calendar.getInstance()
    }

    private var today: java.util.Calendar = java.util.Calendar.getInstance()

    override fun initialize() {
        // The library Calendar month is already 1-based; the fallback adds 1 to TimeKit.getMonth
        // so both branches show the same month number.
        defaultDate?.let { date ->
            selectedDate.text = "${date.year} / ${date.month}"
        } ?: apply {
            selectedDate.text =
                StringBuilder().append(TimeKit.getYear(today)).append(" / ")
                    .append(TimeKit.getMonth(today) + 1).toString()
        }
    }

    override fun bindEvent() {
        previousDate.setOnClickListener { moveToPreviousMonth() }
        nextDate.setOnClickListener { moveToNextMonth() }
        closeDialog.setOnClickListener { dismiss() }
        calendarView.setOnCalendarInterceptListener(object :
            CalendarView.OnCalendarInterceptListener {
            // Both sides are fixed-width yyyyMMdd digits, so comparing them as integers follows
            // calendar order, and only days later than today are intercepted.
            override fun onCalendarIntercept(calendar: Calendar): Boolean {
                // 拦截今天之后的日期
                return calendar.toString().toInt() > TimeKit.toPatternString(
                    today.timeInMillis,
                    "yyyyMMdd"
                ).toInt()
            }

            override fun onCalendarInterceptClick(calendar: Calendar, isClick: Boolean) {}
        })
        // Each visible month is queried using its first day as the date parameter.
        calendarView.setOnMonthChangeListener { year, month ->
            selectedDate.text = "${year} / $month"

            val curCalendar = Calendar()
            curCalendar.year = year
            curCalendar.month = month
            curCalendar.day = 1
            fetchHasMeasuredDate(TimeKit.toPatternString(curCalendar.timeInMillis, "yyyy-MM-dd"), uId)
        }
        calendarView.setOnCalendarSelectListener(object :
            CalendarView.OnCalendarSelectListener {
            override fun onCalendarOutOfRange(calendar: Calendar) {

            }

            override fun onCalendarSelect(calendar: Calendar, isClick: Boolean) {
                // Only a tap counts; a selection made by scrollToCalendar does not fire the
                // callback or close the dialog.
                if (isClick)
                    calendar.run {
                        onSelectedDate?.invoke(this)
                        dismiss()
                    }
            }
        })
    }


    override fun doExtra() {
        defaultDate?.let { date ->
            calendarView.scrollToCalendar(date.year, date.month, date.day, false)
            // The first fetch happens here, for the starting date, because the month listener
            // covers only later changes.
            fetchHasMeasuredDate(TimeKit.toPatternString(date.timeInMillis, "yyyy-MM-dd"), uId)
        } ?: apply {
            calendarView.scrollToCalendar(
                TimeKit.getYear(today),
                TimeKit.getMonth(today) + 1,
                TimeKit.getDayOfMonth(today),
                false
            )
            fetchHasMeasuredDate(TimeKit.toPatternString(today.timeInMillis, "yyyy-MM-dd"), uId)
        }
    }

    private fun moveToPreviousMonth() {
        val prevCalendar = calendarView.selectedCalendar
        // In January, the previous month wraps to December of the year before; the target is
        // always day 1.
        if (prevCalendar.month == 1) {
            calendarView.scrollToCalendar(
                prevCalendar.year - 1,
                12,
                1,
                true,
                true
            )
        } else {
            calendarView.scrollToCalendar(
                prevCalendar.year,
                prevCalendar.month - 1,
                1,
                true,
                true
            )
        }
    }

    private fun moveToNextMonth() {
        val prevCalendar = calendarView.selectedCalendar

        // In December, the next month wraps to January of the year after.
        if (prevCalendar.month == 12) {
            calendarView.scrollToCalendar(
                prevCalendar.year + 1,
                1,
                1,
                true,
                true
            )
        } else {
            calendarView.scrollToCalendar(
                prevCalendar.year,
                prevCalendar.month + 1,
                1,
                true,
                true
            )
        }
    }

    private fun fetchHasMeasuredDate(date: String, uId: String) {
        // An empty type means there is nothing to look up.
        if (measureItemType.isEmpty())
            return

        rxLifeScope.execute({
            val scheme = (RxHttp.getEncrypt("/measure/hasMeasuredDate") as RxHttpNoBodyParam).addAll(
                hashMapOf("date" to date, "uid" to uId, "measureItemType" to measureItemType)
            )
                .addHeader("decrypt", "1")  // 表明本次解密
                .setDecoderEnabled(true)
                .toParser(object : BodyArrayParser<CalendarScheme>() {}).await()

            // Each returned record's recordDate is used both as the map key and as the scheme text
            // of the day that gets marked.
            calendarView.addSchemeDate(HashMap<String, Calendar>().also { map ->
                scheme.forEach {
                    map[it.recordDate] = Calendar().apply {
                        this.scheme = it.recordDate
                    }
                }
            })
        })
    }
}
