/*
 * Extension functions drive a sleep cardiac-load screen from one shared dayCalendar on
 * SleepCardiacLoadActivity. The previous, next and date-picker paths change that calendar in place
 * and then call onSetDateAndData. fetchDailyData formats the same calendar as the request date for
 * the day's cardiac_load series. It draws the result on the daily line chart and writes the last
 * point into the header.
 */
package com.zenvolix.bestlink.module.data.sleep

import android.view.View
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CalendarDialog
import com.zenvolix.bestlink.constants.Constants
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.fillSleepCardiacLoadDailyChartData
import com.zenvolix.bestlink.tools.safeCancel
import com.github.mikephil.charting.charts.LineChart
import com.jstudio.jkit.TimeKit.dayOfMonth
import com.jstudio.jkit.TimeKit.month
import com.jstudio.jkit.TimeKit.toPatternString
import com.jstudio.jkit.TimeKit.year
import com.jstudio.jkit.UIKit.gone
import com.jstudio.jkit.UIKit.visible
import java.util.Calendar
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

fun SleepCardiacLoadActivity.previous() {
    // The shared calendar is changed in place, so every later read of dayCalendar sees the new
    // day.
    dayCalendar.add(Calendar.DATE, -1)
    onSetDateAndData()
}

fun SleepCardiacLoadActivity.next() {
    dayCalendar.add(Calendar.DATE, 1)
    onSetDateAndData()
}

fun SleepCardiacLoadActivity.pickDate() {
    // This is the same object as dayCalendar, not a copy, so the dialog callback moves the
    // activity's date directly.
    val firstCalendar = dayCalendar
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    val oldCalendar = com.haibin.calendarview.Calendar().apply {
        year = firstCalendar.year
        // The dialog calendar counts months from 1, so java Calendar's zero-based month 2 (March)
        // is passed as 3.
        month = firstCalendar.month + 1
        day = firstCalendar.dayOfMonth
    }
    CalendarDialog.newSelectedDateDialog("cardiac_load", uid, oldCalendar) {
        // This reverses the month shift, because Calendar.set takes a zero-based month: the
        // dialog's 3 becomes 2.
        firstCalendar.set(it.year, (it.month - 1), it.day)
        onSetDateAndData()
    }.show(supportFragmentManager, null)
}

fun SleepCardiacLoadActivity.fetchDailyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    // Cancelling the earlier load stops a slow response for a previous day from drawing over the
    // newly chosen day.
    loadChartJob.safeCancel()
    loadChartJob = rxLifeScope.execute({
        val params = hashMapOf<String, Any>(
            "uid" to uid,
            "measureItemType" to "cardiac_load",
            "timeScale" to Constants.Project.DATA_TIME_INTERVAL,
            "date" to dayCalendar.toPatternString("yyyy-MM-dd"),
        )
        val packData = RxHttp.getEncrypt("/measure/getDaily").apply {
            addAll(params)
            addHeader("decrypt", "1")
            setDecoderEnabled(true)
        }.toParser(CardiacLoadPackParser()).await()
        // A missing list is handled as an empty day, so the chart is still refilled and any old
        // points are cleared.
        val data = packData.valueList ?: arrayListOf()
        fillSleepCardiacLoadDailyChartData(dayCalendar, data, this@fetchDailyData, findViewById<LineChart>(R.id.chartDaily))

        val lastData = data.lastOrNull()
        if (lastData == null) {
            setTouchInfo("--:--", "--")
        } else {
            // The header shows the latest reading, and toInt drops the fraction, so a value1 of
            // 72.8 is shown as "72".
            setTouchInfo(lastData.recordTime.toPatternString("HH:mm"), lastData.value1.toInt().toString())
        }

    }, {
        // On a request error the chart and header are cleared so no other day's data is shown.
        fillSleepCardiacLoadDailyChartData(dayCalendar, arrayListOf(), this@fetchDailyData, findViewById<LineChart>(R.id.chartDaily))
        setTouchInfo("--:--", "--")
    }, {
        findViewById<View>(R.id.chartLoadingLayout).visible()
    }, {
        findViewById<View>(R.id.chartLoadingLayout).gone()
    })
}
