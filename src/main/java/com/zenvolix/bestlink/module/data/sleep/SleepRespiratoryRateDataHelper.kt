/*
 * Moves the activity's shared dayCalendar back a day, forward a day or to a picked date, and each
 * move ends in onSetDateAndData. fetchDailyData loads that day's respiratory readings for the
 * selected family into the daily line chart and shows the latest reading in the touch info. Each
 * load cancels the previous loadChartJob first, so an older response never overwrites a newer day.
 */
package com.zenvolix.bestlink.module.data.sleep

import android.view.View
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CalendarDialog
import com.zenvolix.bestlink.constants.Constants
import com.zenvolix.bestlink.entity.SleepRespiratoryRatePack
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.fillSleepRespiratoryRateDailyChartData
import com.zenvolix.bestlink.tools.safeCancel
import com.github.mikephil.charting.charts.LineChart
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.UIKit
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp
import com.haibin.calendarview.Calendar as CalendarBean

fun SleepRespiratoryRateDataActivity.previous() {
    // Calendar.add rolls over month and year boundaries, so stepping back from the first of a
    // month lands on the last day of the previous month.
    dayCalendar.add(Calendar.DATE, -1)
    onSetDateAndData()
}

fun SleepRespiratoryRateDataActivity.next() {
    dayCalendar.add(Calendar.DATE, 1)
    onSetDateAndData()
}

fun SleepRespiratoryRateDataActivity.pickDate() {
    val calendar = dayCalendar
    // Without a selected family the dialog is never shown.
    val familyId = UserConfigMMKV.selectedFamilyId ?: return
    // The calendar view counts months from 1, java.util.Calendar from 0
    val calendarView = CalendarBean().apply {
        year = TimeKit.getYear(calendar)
        month = TimeKit.getMonth(calendar) + 1
        day = TimeKit.getDayOfMonth(calendar)
    }
    CalendarDialog.newSelectedDateDialog("respiratory", familyId, calendarView) {
        // calendar is the same object as dayCalendar, so this edits it in place and sets year, the
        // 0-based month and day in one call.
        calendar[it.year, it.month - 1] = it.day
        onSetDateAndData()
    }.show(supportFragmentManager, null)
}

fun SleepRespiratoryRateDataActivity.fetchDailyData() {
    val familyId = UserConfigMMKV.selectedFamilyId ?: return
    // Cancelling here keeps two loads from racing to fill the same chart.
    loadChartJob.safeCancel()
    loadChartJob = rxLifeScope.execute({
        val params = HashMap<String, Any?>()
        params["uid"] = familyId
        params["measureItemType"] = "respiratory"
        params["timeScale"] = Constants.Project.DATA_TIME_INTERVAL
        params["date"]  = TimeKit.toPatternString(dayCalendar,"yyyy-MM-dd")
        // Encrypted request, response decoded by the parser
        val pack = RxHttp.getEncrypt("/measure/getDaily").apply {
            addAll(params)
            addHeader("decrypt", "1")
            setDecoderEnabled(true)
        }.toParser(object : BodyDataParser<SleepRespiratoryRatePack>() {}).await()

        // A null valueList is treated as an empty day, so the chart is still filled.
        val datas=(pack.valueList?:ArrayList())
        val chart = findViewById<LineChart>(R.id.chartDaily)
        fillSleepRespiratoryRateDailyChartData(dayCalendar, datas, this@fetchDailyData, chart)
        // The last reading in the list is shown, with "--:--" and "--" when the day has none.
        datas.lastOrNull().let {
            if (it==null){
                setTouchInfo("--:--","--")
                return@let
            }
            setTouchInfo(TimeKit.toPatternString(it.recordTime,"HH:mm"), it.value1.toString())
        }
    },onError = {
        fillSleepRespiratoryRateDailyChartData(dayCalendar, ArrayList(), this@fetchDailyData, findViewById<LineChart>(R.id.chartDaily))
        setTouchInfo("--:--","--")
    },onStart = {
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    },onFinally = {
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}
