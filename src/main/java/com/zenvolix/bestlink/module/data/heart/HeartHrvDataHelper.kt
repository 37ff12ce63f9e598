/*
 * Extension functions that drive the HRV screen of HeartHrvDataActivity. The selected tab position
 * chooses one of four calendars: day, week, month or year. previous, next and pickDate change that
 * calendar in place and then call onSetData. The fetch functions read the day calendar, or the
 * calendar for a date type. They build an encrypted request, draw the result with
 * fillHrvChartDataWithDate and pass the last point to setTouchInfo. Both fetch functions share
 * loadChartJob, so starting one cancels whatever chart load is still running.
 */
package com.zenvolix.bestlink.module.data.heart

import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CalendarDialog
import com.zenvolix.bestlink.entity.HRVMultiDaysItem
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.fillHrvChartDataWithDate
import com.zenvolix.bestlink.tools.getMonthFirstDayTime
import com.zenvolix.bestlink.tools.getMonthLastDayTime
import com.zenvolix.bestlink.tools.getWeekFirstDayTime
import com.zenvolix.bestlink.tools.getWeekLastDayTime
import com.zenvolix.bestlink.tools.getYearFirstDayTime
import com.zenvolix.bestlink.tools.getYearLastDayTime
import com.zenvolix.bestlink.tools.safeCancel
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.tabs.TabLayout
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.isNullOrZero
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp
import java.util.Calendar

/**
 * Moves the selected tab's calendar back by one unit of that tab, for example one week on tab 1.
 * Any position other than 0, 1 or 2 moves yearCalendar by one year.
 */
fun HeartHrvDataActivity.previous() {
    when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar.add(Calendar.DAY_OF_MONTH, -1)// 日
        1 -> weekCalendar.add(Calendar.WEEK_OF_YEAR, -1)// 周
        2 -> monthCalendar.add(Calendar.MONTH, -1)
        else -> yearCalendar.add(Calendar.YEAR, -1)// 年
    }
    onSetData()
}

/**
 * Mirrors previous: moves the selected tab's calendar forward by one unit, then calls onSetData.
 */
fun HeartHrvDataActivity.next() {
    when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar.add(Calendar.DAY_OF_MONTH, +1)// 日
        1 -> weekCalendar.add(Calendar.WEEK_OF_YEAR, +1)// 周
        2 -> monthCalendar.add(Calendar.MONTH, +1)
        else -> yearCalendar.add(Calendar.YEAR, +1)// 年
    }
    onSetData()
}

fun HeartHrvDataActivity.pickDate() {
    // The calendar is chosen before the tab-3 check, so on that tab the choice is simply dropped.
    val calendar = when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar
        1 -> weekCalendar
        2 -> monthCalendar
        else -> yearCalendar
    }
    // 第 4 个标签页不弹出日期选择
    if (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition == 3) return
    // With no selected family member, no dialog is shown.
    val fid = UserConfigMMKV.selectedFamilyId ?: return
    val dateCalendar = com.haibin.calendarview.Calendar().apply {
        year = TimeKit.getYear(calendar)
        // The +1 here is undone by the -1 in the callback, so the dialog's month and the 0-based
        // month that Calendar.set takes stay in step.
        month = TimeKit.getMonth(calendar) + 1
        day = TimeKit.getDayOfMonth(calendar)
    }
    val dialog = CalendarDialog.newSelectedDateDialog("heart_hrv", fid, dateCalendar) {
        // Writes the picked date into the same calendar the tab selected, so the choice sticks to
        // that tab. For example, dialog month 3 sets index 2, which is March.
        calendar.set(it.year, it.month - 1, it.day)
        onSetData()
    }
    dialog.show(supportFragmentManager, null)
}

fun HeartHrvDataActivity.fetchDailyData() {
    // 已选择的家庭成员id
    val fid = UserConfigMMKV.selectedFamilyId ?: return
    // Cancelling first stops a slower earlier response from drawing over the chart after the date
    // or tab changes.
    loadChartJob.safeCancel()
    // chartLoadingLayout is made visible in onStart and hidden in onFinally.
    loadChartJob = execute(lifeScope = rxLifeScope, block = {
        val params = HashMap<String, Any>().apply {
            put("uid", fid)
            // Both bounds come from dayCalendar, so the request covers exactly that one day.
            put("endtTimestamp", TimeKit.endTimeInMillisOfToday(dayCalendar))
            put("startTimestamp", TimeKit.startTimeInMillisOfToday(dayCalendar))
        }
        val param = RxHttp.getEncrypt("/ppg/ppg/hrv/list")
            .addAll(params)
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
        val list = param.toParser(DailyHrvListParser()).await()
            .filter { !it.avgHrv.isNullOrZero() }.toMutableList()
        adapter.setData(list)
        val newList = list.map {
            // Readings with a null or zero avgHrv were already dropped. Each remaining reading
            // becomes one chart point keyed by assessTime. An empty result hides aboutTitle.
            HRVMultiDaysItem(it.avgHrv, it.assessTime)
        }.toMutableList()
        fillHrvChartDataWithDate(dayCalendar, newList, "DAY", this@fetchDailyData, findViewById<LineChart>(R.id.chartDaily))
        setTouchInfo(newList.lastOrNull(), "DAY")
        findViewById<TextView>(R.id.aboutTitle).visibility = if (newList.isEmpty()) View.GONE else View.VISIBLE

    }, onStart = {
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, onFinally = {
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}

/**
 * hrvDateType "WEEK" and "MONTH" pick their chart and calendar. Any other value is handled as a
 * year.
 */
fun HeartHrvDataActivity.fetchMultiDaysData(hrvDateType: String) {
    val fid = UserConfigMMKV.selectedFamilyId ?: return
    val mChart: LineChart
    val dayWithStartEnd = if (hrvDateType == "WEEK") { // WEEK/MONTH/YEAR
        mChart = findViewById(R.id.chartWeekly)
        Triple(weekCalendar, weekCalendar.getWeekLastDayTime(), weekCalendar.getWeekFirstDayTime())
    } else if(hrvDateType == "MONTH"){
        mChart = findViewById(R.id.chartMonthly)
        Triple(monthCalendar, monthCalendar.getMonthLastDayTime(), monthCalendar.getMonthFirstDayTime())
    } else {
        mChart = findViewById(R.id.chartYearly)
        Triple(yearCalendar, yearCalendar.getYearLastDayTime(), yearCalendar.getYearFirstDayTime())
    }
    val (calendar, endTime, startTime) = dayWithStartEnd
    // Cancels a pending daily or multi-day load, since both functions share this job.
    loadChartJob.safeCancel()
    loadChartJob = execute(lifeScope = rxLifeScope, block = {
        val params = HashMap<String, Any>().apply {
            // dateType is sent exactly as given, and fid identifies the selected family member.
            put("dateType", hrvDateType)
            put("endtTimestamp", endTime)
            put("startTimestamp", startTime)
            put("uid", fid)
        }
        val param = RxHttp.getEncrypt("/ppg/ppg/hrv/count")
            .addAll(params)
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
        val list = param.toParser(MultiDaysHrvListParser()).await()
        fillHrvChartDataWithDate(calendar, list, hrvDateType, this@fetchMultiDaysData, mChart)
        setTouchInfo(list.lastOrNull(), hrvDateType)
    }, onStart = {
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, onFinally = {
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}
