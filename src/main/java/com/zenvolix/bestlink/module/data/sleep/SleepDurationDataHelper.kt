/*
 * Extension functions on SleepDurationDataActivity that drive its sleep-duration screen. The
 * selected tab index picks one of four Calendar fields: day, week, month or year. previous, next
 * and pickDate change that Calendar and then call onSetDate. Each fetch function requests the
 * matching period from the encrypted measure endpoint for the selected family id, draws its chart,
 * and then fills the touch-info text and the statistic panel through setStatisticDetail.
 */
package com.zenvolix.bestlink.module.data.sleep

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CalendarDialog
import com.zenvolix.bestlink.constants.Constants
import com.zenvolix.bestlink.entity.SleepDurationDailyPack
import com.zenvolix.bestlink.entity.SleepDurationMultiDayPack
import com.zenvolix.bestlink.entity.SleepDurationStatistics
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.fillSleepDurationDailyChartData
import com.zenvolix.bestlink.tools.fillSleepDurationMultiDaysChartData
import com.zenvolix.bestlink.tools.fillSleepDurationPieChartData
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.safeCancel
import com.zenvolix.bestlink.view.SleepDiagram
import com.google.android.material.tabs.TabLayout
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.UIKit
import java.util.Calendar
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

/**
 * Moves the selected tab's Calendar back by one unit of that tab's period. Any tab index above 2
 * falls through to the year Calendar. Each tab has its own Calendar, so the other tabs keep their
 * dates.
 */
fun SleepDurationDataActivity.previous() {
    when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar.add(Calendar.DAY_OF_MONTH, -1)
        1 -> weekCalendar.add(Calendar.WEEK_OF_YEAR, -1)
        2 -> monthCalendar.add(Calendar.MONTH, -1)
        else -> yearCalendar.add(Calendar.YEAR, -1)
    }
    onSetDate()
}

/**
 * Works like previous but steps forward by 1. onSetDate runs after the Calendar has changed, so it
 * sees the new date.
 */
fun SleepDurationDataActivity.next() {
    when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar.add(Calendar.DAY_OF_MONTH, 1)
        1 -> weekCalendar.add(Calendar.WEEK_OF_YEAR, 1)
        2 -> monthCalendar.add(Calendar.MONTH, 1)
        else -> yearCalendar.add(Calendar.YEAR, 1)
    }
    onSetDate()
}

fun SleepDurationDataActivity.pickDate() {
    // The tab's Calendar is chosen here so that the dialog callback below writes the picked date
    // straight into that same object.
    val calendar = when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar
        1 -> weekCalendar
        2 -> monthCalendar
        else -> yearCalendar
    }
    // the yearly tab has no date picker
    val pickYearly = findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition == 3
    if (pickYearly) {
        return
    }
    // If no family is selected, no dialog is shown.
    val uid: String = UserConfigMMKV.selectedFamilyId ?: return
    val selectedDate = com.haibin.calendarview.Calendar()
    selectedDate.year = TimeKit.getYear(calendar)
    selectedDate.month = TimeKit.getMonth(calendar) + 1
    selectedDate.day = TimeKit.getDayOfMonth(calendar)
    val dialog = CalendarDialog.newSelectedDateDialog(
        "sleep_standard",
        uid,
        selectedDate
    ) {
        // Only year, month and day are replaced, so the Calendar's other fields keep their old
        // values. onSetDate then reloads for the new date.
        calendar.set(it.year, it.month - 1, it.day)
        onSetDate()
    }
    dialog.show(supportFragmentManager, null)
}


fun SleepDurationDataActivity.fetchDailyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    // Cancels any chart load that is still running before a new one starts, so loadChartJob always
    // holds only the latest request's job.
    loadChartJob.safeCancel()
    loadChartJob = execute(rxLifeScope, {
        val hMap = HashMap<String, Any>()
        hMap["uid"] = uid
        hMap["measureItemType"] = "sleep_standard"
        // Of the four requests, only the daily one sends timeScale.
        hMap["timeScale"] = Constants.Project.DATA_TIME_INTERVAL
        hMap["date"] = TimeKit.toPatternString(dayCalendar, "yyyy-MM-dd")
        val pack = RxHttp.getEncrypt("/measure/getDaily")
            .addAll(hMap)
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(object : BodyDataParser<SleepDurationDailyPack>() {})
            .await()
        val records = pack.valueList
        records?.sortBy { it.sleepDown }
        // The precision flag counts as true only when the summary holds exactly 1; a missing
        // summary counts as false.
        val isPrecision = pack.summary?.isPrecision == 1
        // A null list is drawn as an empty chart, so the old curve does not stay on screen.
        val chartData = records ?: ArrayList()
        val diagramChart = findViewById<SleepDiagram>(R.id.chartDaily)
        fillSleepDurationDailyChartData(isPrecision, chartData, diagramChart, false)
        val summary = pack.summary
        // Without a summary, the touch text shows a placeholder with a total of 0 and the
        // statistic panel is hidden.
        if (summary == null) {
            setTouchInfo("--:--", 0)
            setStatisticDetail(null)
        } else {
            // With a summary but no records, only the curve and the touch text are reset here.
            if (records.isNullOrEmpty()) {
                findViewById<SleepDiagram>(R.id.chartDaily).setSleepCurve("")
                setTouchInfo("--:--", 0)
            } else {
                // The range runs from the first segment's sleepDown to the last segment's sleepUp.
                // For example, segments starting at 23:10 and at 04:30 give "MM/dd 23:10 ~ MM/dd"
                // followed by the second segment's wake time.
                val dateFrom = TimeKit.toPatternString(records.first().sleepDown, "MM/dd HH:mm")
                val dateTo = TimeKit.toPatternString(records.last().sleepUp, "MM/dd HH:mm")
                val total = summary.allSleepTime
                setTouchInfo("${dateFrom} ~ ${dateTo}", total)
                setStatisticDetail(summary)
            }
        }
    }, {

    }, {
        // The third lambda shows the loading layout and the fourth hides it again.
        UIKit.visible(findViewById(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById(R.id.chartLoadingLayout))
    })
}

fun SleepDurationDataActivity.fetchWeeklyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    loadChartJob.safeCancel()
    loadChartJob = execute(rxLifeScope, {
        val hMap = HashMap<String, Any>()
        hMap["uid"] = uid
        hMap["measureItemType"] = "sleep_standard"
        hMap["date"] = TimeKit.toPatternString(weekCalendar, "yyyy-MM-dd")
        val pack = RxHttp.getEncrypt("/measure/getWeekly")
            .addAll(hMap)
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(object : BodyDataParser<SleepDurationMultiDayPack>() {})
            .await()
        // A null valueList becomes an empty list, so the chart is still filled and lastOrNull
        // gives null below.
        val chartData = pack.valueList ?: ArrayList()
        fillSleepDurationMultiDaysChartData(
            weekCalendar,
            chartData,
            7,
            this@fetchWeeklyData,
            findViewById(R.id.chartWeekly)
        )
        // The last entry of the period supplies the touch text and the statistics. For example, a
        // week with three records shows the third record's date and allSleepTime.
        val data = chartData.lastOrNull()
        if (data == null) {
            setTouchInfo("--:--", 0)
            setStatisticDetail(null)
        } else {
            val date = TimeKit.toPatternString(data.recordTime, "MM/dd")
            val total = data.allSleepTime
            setTouchInfo(date, total)
            setStatisticDetail(data)
        }
    }, {

    }, {
        UIKit.visible(findViewById(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById(R.id.chartLoadingLayout))
    })
}

fun SleepDurationDataActivity.fetchMonthlyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    loadChartJob.safeCancel()
    loadChartJob = execute(rxLifeScope, {
        val hMap = HashMap<String, Any>()
        hMap["uid"] = uid
        hMap["measureItemType"] = "sleep_standard"
        hMap["date"] = TimeKit.toPatternString(monthCalendar, "yyyy-MM-dd")
        val pack = RxHttp.getEncrypt("/measure/getMonthly")
            .addAll(hMap)
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(object : BodyDataParser<SleepDurationMultiDayPack>() {})
            .await()
        val chartData = pack.valueList ?: ArrayList()
        // 30 is passed for the month chart, where the week passes 7 and the year passes 12.
        fillSleepDurationMultiDaysChartData(
            monthCalendar,
            chartData,
            30,
            this@fetchMonthlyData,
            findViewById(R.id.chartMonthly)
        )
        val data = chartData.lastOrNull()
        if (data == null) {
            setTouchInfo("--:--", 0)
            setStatisticDetail(null)
        } else {
            val date = TimeKit.toPatternString(data.recordTime, "MM/dd")
            val total = data.allSleepTime
            setTouchInfo(date, total)
            setStatisticDetail(data)
        }
    }, {

    }, {
        UIKit.visible(findViewById(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById(R.id.chartLoadingLayout))
    })
}

fun SleepDurationDataActivity.fetchYearlyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    loadChartJob.safeCancel()
    loadChartJob = execute(rxLifeScope, {
        val hMap = HashMap<String, Any>()
        hMap["uid"] = uid
        hMap["measureItemType"] = "sleep_standard"
        hMap["date"] = TimeKit.toPatternString(yearCalendar, "yyyy-MM-dd")
        val pack = RxHttp.getEncrypt("/measure/getYearly")
            .addAll(hMap)
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(object : BodyDataParser<SleepDurationMultiDayPack>() {})
            .await()
        val chartData = pack.valueList ?: ArrayList()
        fillSleepDurationMultiDaysChartData(
            yearCalendar,
            chartData,
            12,
            this@fetchYearlyData,
            findViewById(R.id.chartYearly)
        )
        val data = chartData.lastOrNull()
        if (data == null) {
            setTouchInfo("--:--", 0)
            setStatisticDetail(null)
        } else {
            // The yearly tab takes its date pattern from a string resource, while the weekly and
            // monthly tabs use the fixed "MM/dd" pattern.
            val date = TimeKit.toPatternString(data.recordTime, forString(R.string.mm_dd_date_format))
            val total = data.allSleepTime
            setTouchInfo(date, total)
            setStatisticDetail(data)
        }
    }, {

    }, {
        UIKit.visible(findViewById(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById(R.id.chartLoadingLayout))
    })
}

fun SleepDurationDataActivity.setStatisticDetail(statisticData: SleepDurationStatistics?) {
    // A null argument hides the whole statistic layout. Any non-null value shows it and refills
    // it.
    findViewById<ConstraintLayout>(R.id.statisticLayout).visibility =
        if (statisticData == null) View.GONE else View.VISIBLE
    // The same statistics object feeds both the list adapter, through toListStructure, and the
    // sleep pie chart.
    if (statisticData != null) {
        //渲染数据
        adapter.setData(statisticData.toListStructure())
        fillSleepDurationPieChartData(statisticData, findViewById(R.id.sleepingDataPieChart))
    }
}
