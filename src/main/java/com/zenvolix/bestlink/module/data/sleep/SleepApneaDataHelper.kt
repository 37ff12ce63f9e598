/*
 * Extension functions on SleepApneaDataActivity step its shared dayCalendar back or forward a day,
 * or set it from a picked date, then call onSetDateAndData. fetchDailyData requests that day's
 * sleep apnea readings for the selected family member, draws them in the daily line chart and
 * shows the last reading's time and value. On failure it draws an empty chart with placeholder
 * text instead.
 */
package com.zenvolix.bestlink.module.data.sleep

import android.view.View
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CalendarDialog
import com.zenvolix.bestlink.constants.Constants
import com.zenvolix.bestlink.entity.SleepApneaPack
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.fillSleepApneaDailyChartData
import com.zenvolix.bestlink.tools.safeCancel
import com.github.mikephil.charting.charts.LineChart
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.UIKit
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp
import java.util.Calendar
import java.util.HashMap

fun SleepApneaDataActivity.previous() {
    // Calendar.add rolls month and year over, so stepping back from March 1 gives the last day of
    // February.
    dayCalendar.add(Calendar.DAY_OF_MONTH, -1)
    onSetDateAndData()
}

fun SleepApneaDataActivity.next() {
    dayCalendar.add(Calendar.DAY_OF_MONTH, 1)
    onSetDateAndData()
}

fun SleepApneaDataActivity.pickDate() {
    // With no family selected the dialog is not shown and the date stays unchanged.
    val currFamilyId = UserConfigMMKV.selectedFamilyId ?: return
    // the calendar view counts months from 1
    val c = com.haibin.calendarview.Calendar()
    c.year = TimeKit.getYear(dayCalendar)
    c.month = TimeKit.getMonth(dayCalendar) + 1
    c.day = TimeKit.getDayOfMonth(dayCalendar)
    val dlg =
        CalendarDialog.newSelectedDateDialog("sleep_apnea", currFamilyId, c) {
            dayCalendar.set(it.year, it.month - 1, it.day)
            onSetDateAndData()
        }
    dlg.show(supportFragmentManager, null)
}

fun SleepApneaDataActivity.fetchDailyData() {
    val currFamilyId = UserConfigMMKV.selectedFamilyId ?: return
    // The earlier load is cancelled before a new one is stored in loadChartJob, so quick date
    // changes leave only the newest request running.
    loadChartJob.safeCancel()
    loadChartJob = rxLifeScope.execute({
        val map: MutableMap<String, Any> = HashMap()
        map["uid"] = currFamilyId
        map["measureItemType"] = "sleep_apnea"
        map["timeScale"] = Constants.Project.DATA_TIME_INTERVAL
        map["date"] = TimeKit.toPatternString(dayCalendar, "yyyy-MM-dd")
        val apneaPack = RxHttp.getEncrypt("/measure/getDaily").apply {
            addAll(map)
            addHeader("decrypt", "1")
            setDecoderEnabled(true)
        }
            .toParser(object : BodyDataParser<SleepApneaPack>() {})
            .await()
        // A null list is treated as empty, so the chart is still redrawn and the placeholders are
        // shown.
        val apneaList = apneaPack.valueList ?: ArrayList()
        fillSleepApneaDailyChartData(
            dayCalendar,
            apneaList,
            this@fetchDailyData,
            findViewById<LineChart>(R.id.chartDaily)
        )
        val lastApnea = apneaList.lastOrNull()
        if (lastApnea == null) {
            setTouchInfo("--:--", "--")
        } else {
            setTouchInfo(
                TimeKit.toPatternString(lastApnea.recordTime, "HH:mm"),
                lastApnea.value1.toInt().toString()
            )
        }
    }, {
        // This error path redraws an empty chart so the previous day's data does not stay on
        // screen.
        fillSleepApneaDailyChartData(
            dayCalendar,
            ArrayList(),
            this@fetchDailyData,
            findViewById<LineChart>(R.id.chartDaily)
        )
        setTouchInfo("--:--", "--")
    }, {
        // The loading layout is made visible here and hidden again in the last block.
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}
