/*
 * Labels chart x-axis indexes as month/day for the month held in calendar, both shown one-based,
 * e.g. month 2 and value 4 give "3/5".
 */
package com.zenvolix.bestlink.tools

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.jstudio.jkit.TimeKit
import java.util.Calendar

class MonthDayValueFormatter(private val calendar: Calendar): IndexAxisValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        val month = TimeKit.getMonth(calendar)
        val maxMonthDay = calendar.getMaximum(Calendar.DAY_OF_MONTH) - 1
        return if(month in 0..11 && value.toInt() in 0..maxMonthDay)
            "${month+1}/${value.toInt()+1}" else ""
    }
}
