/*
 * Extension functions on TemperatureDataSummaryActivity that move the date of the selected tab and
 * load temperature data for that date. The tab position picks one of four calendars: day, week,
 * month or year. previous, next and pickDate change only that calendar and then call onSetDate.
 * Each fetch function reads the selected family id and cancels the shared loadChartJob before
 * starting a new one. It then requests the matching /measure endpoint and sends the summary to
 * adapter, the values to a chart and the last value to setTouchInfo. The loading layout is shown
 * when the job starts and hidden in onFinally.
 */
package com.zenvolix.bestlink.module.data.temperature

import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CalendarDialog
import com.zenvolix.bestlink.constants.Constants
import com.zenvolix.bestlink.entity.TemperaturePack
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.fillTemperatureDailyChartData
import com.zenvolix.bestlink.tools.fillTemperatureMultiDaysChartData
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.safeCancel
import com.github.mikephil.charting.charts.CandleStickChart
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.tabs.TabLayout
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.gone
import com.jstudio.jkit.round
import com.jstudio.jkit.visible
import java.util.Calendar
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

/**
 * Moves the selected tab's calendar back one unit of that tab's span: one day, week or month for
 * tabs 0 to 2, or one year for any other position. Calendar.add carries into larger fields, so
 * going back one day from the 1st lands on the last day of the month before. The other three
 * calendars keep their dates.
 */
fun TemperatureDataSummaryActivity.previous() {
    when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar.add(Calendar.DATE, -1)
        1 -> weekCalendar.add(Calendar.WEEK_OF_YEAR, -1)
        2 -> monthCalendar.add(Calendar.MONTH, -1)
        else -> yearCalendar.add(Calendar.YEAR, -1)
    }
    // Runs after the calendar change, so onSetDate sees the new date.
    onSetDate()
}

/**
 * Mirror of previous(): it uses the same tab-to-field mapping but adds one unit.
 */
fun TemperatureDataSummaryActivity.next() {
    when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar.add(Calendar.DATE, 1)
        1 -> weekCalendar.add(Calendar.WEEK_OF_YEAR, 1)
        2 -> monthCalendar.add(Calendar.MONTH, 1)
        else -> yearCalendar.add(Calendar.YEAR, 1)
    }
    onSetDate()
}

/**
 * Opens a date dialog that starts on the selected tab's calendar, and writes the picked date back
 * into that same Calendar object.
 */
fun TemperatureDataSummaryActivity.pickDate() {
    // The target is chosen before the tab-3 check, so the yearCalendar branch is never used for
    // the dialog.
    val targetCalendar: Calendar = when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar
        1 -> weekCalendar
        2 -> monthCalendar
        else -> yearCalendar
    }
    // the yearly tab has no date picker
    if (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition == 3)
        return
    // Without a selected family id, no dialog is shown and no date changes.
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    // java.util.Calendar months start at 0, and this code adds one here and subtracts one when
    // storing the pick. So March, held as 2, is passed as 3 and comes back as 2.
    val initialDate = com.haibin.calendarview.Calendar().apply {
        year = TimeKit.getYear(targetCalendar)
        month = TimeKit.getMonth(targetCalendar) + 1
        day = TimeKit.getDayOfMonth(targetCalendar)
    }
    CalendarDialog.newSelectedDateDialog("tw", uid, initialDate) {
        // set(year, month, day) changes only those fields and leaves the time of day as it was.
        targetCalendar.set(it.year, it.month - 1, it.day)
        onSetDate()
    }.show(supportFragmentManager, null)
}

/**
 * Loads one day of readings for dayCalendar into the line chart, the statistics list and the
 * touch-info text.
 */
fun TemperatureDataSummaryActivity.fetchDailyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    // Cancel the previous chart load so an older response still in flight cannot draw over the
    // one requested now.
    loadChartJob.safeCancel()
    // The job goes into loadChartJob, so the next fetch of any span cancels it. onStart shows the
    // loading overlay and onFinally hides it again.
    loadChartJob = rxLifeScope.execute({
        // timeScale is sent only for the daily request; the other spans send uid, item type and
        // date.
        val param = hashMapOf<String, Any>(
            "uid" to uid,
            "measureItemType" to "tw",
            "timeScale" to Constants.Project.DATA_TIME_INTERVAL,
            "date" to TimeKit.toPatternString(dayCalendar, "yyyy-MM-dd")
        )

        val response = RxHttp.getEncrypt("/measure/getDaily")
            .addAll(param)
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(object : BodyDataParser<TemperaturePack>() {})
            .await()
        val summary = response.summary
        // A null valueList is treated as empty, so the chart is still filled and the last-value
        // branch shows placeholders.
        val list = response.valueList ?: arrayListOf()
        // The statistics panel is hidden when there is no summary, and adapter then gets null.
        findViewById<LinearLayout>(R.id.statisticLayout).visibility = if (summary != null) View.VISIBLE else View.GONE
        adapter.setData(summary?.toListStructure())
        fillTemperatureDailyChartData(dayCalendar, list, this@fetchDailyData, findViewById<LineChart>(R.id.chartDaily))
        // The last entry of the list is shown as the latest reading. An empty list shows "--:--"
        // and "--".
        val lastValue = list.lastOrNull()
        if (lastValue == null) setTouchInfo("--:--", "--")
        else {
            // Daily readings show a clock time, while the longer spans below show a date.
            val timeStr = TimeKit.toPatternString(lastValue.recordTime, "HH:mm")
            // The daily view shows the rounded average, while the other spans show a range.
            val tempStr = lastValue.avgValue.round()
            setTouchInfo(timeStr, tempStr)
        }
    }, {}, onStart = {
        findViewById<View>(R.id.chartLoadingLayout).visible()
    }, onFinally = {
        findViewById<View>(R.id.chartLoadingLayout).gone()
    })
}

/**
 * Same flow as fetchDailyData, but for the week around weekCalendar: it has no timeScale
 * parameter, draws a candlestick chart and shows the last day's minimum and maximum.
 */
fun TemperatureDataSummaryActivity.fetchWeeklyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    loadChartJob.safeCancel()
    loadChartJob = rxLifeScope.execute({
        val param = hashMapOf<String, Any>(
            "uid" to uid,
            "measureItemType" to "tw",
            "date" to TimeKit.toPatternString(weekCalendar, "yyyy-MM-dd")
        )

        val response = RxHttp.getEncrypt("/measure/getWeekly")
            .addAll(param)
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(object : BodyDataParser<TemperaturePack>() {})
            .await()
        val summary = response.summary
        val list = response.valueList ?: arrayListOf()
        findViewById<LinearLayout>(R.id.statisticLayout).visibility = if (summary != null) View.VISIBLE else View.GONE
        adapter.setData(summary?.toListStructure())
        // Passes 7 as the number of days this chart spans.
        fillTemperatureMultiDaysChartData(weekCalendar, list, 7, this@fetchWeeklyData, findViewById<CandleStickChart>(R.id.chartWeekly))
        val lastValue = list.lastOrNull()
        if (lastValue == null) setTouchInfo("--:--", "--")
        else {
            // The date is formatted as MM/dd because each entry stands for a day rather than a
            // time.
            val timeStr = TimeKit.toPatternString(lastValue.recordTime, "MM/dd")
            // Gives a "min ~ max" string, with each end rounded on its own.
            val tempStr = "${lastValue.minValue.round()} ~ ${lastValue.maxValue.round()}"
            setTouchInfo(timeStr, tempStr)
        }
    }, {}, onStart = {
        findViewById<View>(R.id.chartLoadingLayout).visible()
    }, onFinally = {
        findViewById<View>(R.id.chartLoadingLayout).gone()
    })
}

/**
 * Monthly version of the weekly flow: it uses monthCalendar, /measure/getMonthly and chartMonthly.
 */
fun TemperatureDataSummaryActivity.fetchMonthlyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    loadChartJob.safeCancel()
    loadChartJob = rxLifeScope.execute({
        val param = hashMapOf<String, Any>(
            "uid" to uid,
            "measureItemType" to "tw",
            "date" to TimeKit.toPatternString(monthCalendar, "yyyy-MM-dd")
        )

        val response = RxHttp.getEncrypt("/measure/getMonthly")
            .addAll(param)
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(object : BodyDataParser<TemperaturePack>() {})
            .await()
        val summary = response.summary
        val list = response.valueList ?: arrayListOf()
        findViewById<LinearLayout>(R.id.statisticLayout).visibility = if (summary != null) View.VISIBLE else View.GONE
        adapter.setData(summary?.toListStructure())
        // Passes 30 as the span for the month chart, whatever the length of the month in
        // monthCalendar.
        fillTemperatureMultiDaysChartData(monthCalendar, list, 30, this@fetchMonthlyData, findViewById<CandleStickChart>(R.id.chartMonthly))
        val lastValue = list.lastOrNull()
        if (lastValue == null) setTouchInfo("--:--", "--")
        else {
            val timeStr = TimeKit.toPatternString(lastValue.recordTime, "MM/dd")
            val tempStr = "${lastValue.minValue.round()} ~ ${lastValue.maxValue.round()}"
            setTouchInfo(timeStr, tempStr)
        }
    }, {}, onStart = {
        findViewById<View>(R.id.chartLoadingLayout).visible()
    }, onFinally = {
        findViewById<View>(R.id.chartLoadingLayout).gone()
    })
}

/**
 * Yearly version of the weekly flow: it uses yearCalendar, /measure/getYearly and chartYearly.
 */
fun TemperatureDataSummaryActivity.fetchYearlyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    loadChartJob.safeCancel()
    loadChartJob = rxLifeScope.execute({
        val param = hashMapOf<String, Any>(
            "uid" to uid,
            "measureItemType" to "tw",
            "date" to TimeKit.toPatternString(yearCalendar, "yyyy-MM-dd")
        )
        val response = RxHttp.getEncrypt("/measure/getYearly")
            .addAll(param)
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(object : BodyDataParser<TemperaturePack>() {})
            .await()
        val summary = response.summary
        val list = response.valueList ?: arrayListOf()
        findViewById<LinearLayout>(R.id.statisticLayout).visibility = if (summary != null) View.VISIBLE else View.GONE
        adapter.setData(summary?.toListStructure())
        // Passes 12 as the span for the year chart.
        fillTemperatureMultiDaysChartData(yearCalendar, list, 12, this@fetchYearlyData, findViewById<CandleStickChart>(R.id.chartYearly))
        val lastValue = list.lastOrNull()
        if (lastValue == null) setTouchInfo("--:--", "--")
        else {
            // The date pattern comes from a string resource instead of a fixed pattern, so it can
            // differ by locale.
            val timeStr = TimeKit.toPatternString(lastValue.recordTime, R.string.mm_date_format.forString())
            val tempStr = "${lastValue.minValue.round()} ~ ${lastValue.maxValue.round()}"
            setTouchInfo(timeStr, tempStr)
        }
    }, {}, onStart = {
        findViewById<View>(R.id.chartLoadingLayout).visible()
    }, onFinally = {
        findViewById<View>(R.id.chartLoadingLayout).gone()
    })
}
