/*
 * Loads and pages blood pressure data on BloodPressureDataActivity for the selected family member,
 * with one range per tab: day, week, month and year. Each fetch function cancels the pending
 * loadChartJob and sends that range's calendar date to an encrypted GET endpoint. It parses the
 * reply into a BloodPressurePack, then fills the summary adapter, that range's chart and the touch
 * info from the latest reading. previous, next and pickDate only move the selected tab's calendar
 * and then call onSetDate.
 */
package com.zenvolix.bestlink.module.data.bp

import android.view.View
import android.widget.LinearLayout
import androidx.core.view.isVisible
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CalendarDialog
import com.zenvolix.bestlink.constants.Constants
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.fillBloodPressureDailyChartData
import com.zenvolix.bestlink.tools.fillBloodPressureMultiDaysChartData
import com.zenvolix.bestlink.tools.safeCancel
import com.zenvolix.bestlink.view.DoubleMarkerLineChart
import com.github.mikephil.charting.charts.CandleStickChart
import com.google.android.material.tabs.TabLayout
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.UIKit
import java.util.Calendar
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

fun BloodPressureDataActivity.fetchDailyData() {
    // Without a selected family id no request is made, and the chart keeps whatever it showed
    // before.
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    // Every range load is tracked in the same job, so a new request replaces the pending one and a
    // late reply cannot overwrite the newer chart.
    loadChartJob.safeCancel()
    loadChartJob = execute(rxLifeScope, {
        // Only the daily request sends timeScale; every range sends its own calendar formatted as
        // yyyy-MM-dd.
        val params = hashMapOf<String, Any>(
            "uid" to uid,
            "measureItemType" to "bp",
            "timeScale" to Constants.Project.DATA_TIME_INTERVAL,
            "date" to TimeKit.toPatternString(dayCalendar, "yyyy-MM-dd")
        )
        val pack = RxHttp.getEncrypt("/measure/getDaily").apply {
            addAll(params)
            // Each range request pairs the decrypt header with setDecoderEnabled(true) so response
            // decoding is on before the parser runs.
            addHeader("decrypt", "1")
            setDecoderEnabled(true)
        }.toParser(BloodPressureDailyParser()).await()
        val summary = pack.summary
        // A missing list becomes empty, so the chart fill still runs and lastOrNull hands null to
        // setTouchInfo.
        val valueList = pack.valueList ?: mutableListOf()
        // The daily view always hides the statistic block, while the other ranges show it only
        // when a summary arrived; the adapter gets null when there is none.
        UIKit.gone(findViewById<LinearLayout>(R.id.statisticLayout))
        adapter.setData(summary?.toListStructure())
        fillBloodPressureDailyChartData(
            calendar = dayCalendar,
            measureValueList = valueList,
            context = this@fetchDailyData,
            chart = findViewById<DoubleMarkerLineChart>(R.id.chartDaily)
        )
        // The last reading in the list seeds the touch info; timeScale is 1 here and 7, 30 and 12
        // for week, month and year.
        setTouchInfo(measureValue = valueList.lastOrNull(), timeScale = 1)
    }, {}, {
        // The third lambda shows the loading layout and the fourth hides it, bracketing the
        // request.
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}

fun BloodPressureDataActivity.fetchWeeklyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    loadChartJob.safeCancel()
    loadChartJob = execute(rxLifeScope, {
        val params = hashMapOf<String, Any>(
            "uid" to uid,
            "measureItemType" to "bp",
            "date" to TimeKit.toPatternString(weekCalendar, "yyyy-MM-dd")
        )
        val pack = RxHttp.getEncrypt("/measure/getWeekly").apply {
            addAll(params)
            addHeader("decrypt", "1")
            setDecoderEnabled(true)
        }.toParser(BloodPressureWeeklyParser()).await()
        val summary = pack.summary
        val valueList = pack.valueList ?: mutableListOf()
        // Statistics stay visible only when the week's summary is present.
        findViewById<LinearLayout>(R.id.statisticLayout).isVisible = summary != null
        adapter.setData(summary?.toListStructure())

        // Seven slots for the weekly candlestick chart, anchored on weekCalendar.
        fillBloodPressureMultiDaysChartData(
            calendar = weekCalendar,
            measureValueList = valueList,
            dayCount = 7,
            context = this@fetchWeeklyData,
            chart = findViewById<CandleStickChart>(R.id.chartWeekly)
        )
        setTouchInfo(measureValue = valueList.lastOrNull(), timeScale = 7)
    }, {}, {
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}

fun BloodPressureDataActivity.fetchMonthlyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    loadChartJob.safeCancel()
    loadChartJob = execute(rxLifeScope, {

        val params = hashMapOf<String, Any>(
            "uid" to uid,
            "measureItemType" to "bp",
            "date" to TimeKit.toPatternString(monthCalendar, "yyyy-MM-dd")
        )
        val pack = RxHttp.getEncrypt("/measure/getMonthly").apply {
            addAll(params)
            addHeader("decrypt", "1")
            setDecoderEnabled(true)
        }.toParser(BloodPressureMonthlyParser()).await()

        val summary = pack.summary
        val valueList = pack.valueList ?: mutableListOf()
        findViewById<LinearLayout>(R.id.statisticLayout).isVisible = summary != null
        adapter.setData(summary?.toListStructure())
        // Thirty slots whatever the month's real length, so a 31-day month still passes 30.
        fillBloodPressureMultiDaysChartData(
            calendar = monthCalendar,
            measureValueList = valueList,
            dayCount = 30,
            context = this@fetchMonthlyData,
            chart = findViewById<CandleStickChart>(R.id.chartMonthly)
        )
        setTouchInfo(measureValue = valueList.lastOrNull(), timeScale = 30)
    }, {}, {
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}

fun BloodPressureDataActivity.fetchYearlyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    loadChartJob.safeCancel()
    loadChartJob = execute(rxLifeScope, {
        val params = hashMapOf<String, Any>(
            "uid" to uid,
            "measureItemType" to "bp",
            "date" to TimeKit.toPatternString(yearCalendar, "yyyy-MM-dd")
        )
        val pack = RxHttp.getEncrypt("/measure/getYearly").apply {
            addAll(params)
            addHeader("decrypt", "1")
            setDecoderEnabled(true)
        }.toParser(BloodPressureYearlyParser()).await()

        val summary = pack.summary
        val valueList = pack.valueList ?: mutableListOf()
        findViewById<LinearLayout>(R.id.statisticLayout).isVisible = summary != null
        adapter.setData(summary?.toListStructure())
        // Passes 12 as dayCount, the same figure used as timeScale below.
        fillBloodPressureMultiDaysChartData(
            calendar = yearCalendar,
            measureValueList = valueList,
            dayCount = 12,
            context = this@fetchYearlyData,
            chart = findViewById<CandleStickChart>(R.id.chartYearly)
        )
        setTouchInfo(measureValue = valueList.lastOrNull(), timeScale = 12)
    }, {}, {
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}

/**
 * Positions 0 to 2 are day, week and month, and any other position moves the year calendar.
 * Calendar.add carries into larger fields, so one day back from the first of a month lands on the
 * previous month's last day.
 */
fun BloodPressureDataActivity.previous() {
    when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar.add(Calendar.DAY_OF_MONTH, -1)
        1 -> weekCalendar.add(Calendar.WEEK_OF_YEAR, -1)
        2 -> monthCalendar.add(Calendar.MONTH, -1)
        else -> yearCalendar.add(Calendar.YEAR, -1)
    }
    // Each tab keeps its own calendar, so paging one range leaves the other ranges' dates as they
    // were.
    onSetDate()
}

fun BloodPressureDataActivity.next() {
    when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar.add(Calendar.DAY_OF_MONTH, 1)
        1 -> weekCalendar.add(Calendar.WEEK_OF_YEAR, 1)
        2 -> monthCalendar.add(Calendar.MONTH, 1)
        else -> yearCalendar.add(Calendar.YEAR, 1)
    }
    onSetDate()
}

fun BloodPressureDataActivity.pickDate() {
    val calendar = when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar
        1 -> weekCalendar
        2 -> monthCalendar
        else -> yearCalendar
    }
    // The year tab opens no date picker; the calendar chosen above goes unused in that case.
    if (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition == 3) return

    val uid = UserConfigMMKV.selectedFamilyId ?: return

    CalendarDialog.newSelectedDateDialog(
        "bp", uid, com.haibin.calendarview.Calendar().apply {
            this.year = TimeKit.getYear(calendar)
            this.month = TimeKit.getMonth(calendar) + 1
            this.day = TimeKit.getDayOfMonth(calendar)
        }
    ) {
        // calendar refers to the tab's own field, so set changes that range directly while leaving
        // the time of day untouched.
        calendar.set(it.year, it.month - 1, it.day)
        onSetDate()
    }.show(supportFragmentManager, null)
}
