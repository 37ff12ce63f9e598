/*
 * Extension functions for Spo2hDataSummaryActivity that step or pick the selected period and load
 * blood-oxygen data for the day, week, month and year tabs. The selected tab position picks which
 * of four activity calendars is read or changed, and previous, next and pickDate then call
 * onSetDate. Each fetch function cancels the running loadChartJob, sends an encrypted GET with
 * uid, "spo2" and that calendar's date, and parses the body into Spo2hPack. It then toggles the
 * statistic layout, feeds the adapter, fills the tab's chart and sets touch info. With no
 * selectedFamilyId, pickDate and every fetch return at once and do nothing.
 */
package com.zenvolix.bestlink.module.data.spo2h

import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CalendarDialog
import com.zenvolix.bestlink.constants.Constants
import com.zenvolix.bestlink.entity.Spo2hPack
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.fillSpo2hDailyChartData
import com.zenvolix.bestlink.tools.fillSpo2hMultiDaysChartData
import com.zenvolix.bestlink.tools.safeCancel
import com.github.mikephil.charting.charts.CandleStickChart
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.tabs.TabLayout
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.UIKit
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp
import java.util.Calendar

/**
 * Any tab position other than 0, 1 or 2 shifts the year calendar. Calendar.add carries into larger
 * fields, so one day back from 1 March gives the last day of February.
 */
fun Spo2hDataSummaryActivity.previous() {
    when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar.add(Calendar.DAY_OF_MONTH, -1)
        1 -> weekCalendar.add(Calendar.WEEK_OF_YEAR, -1)
        2 -> monthCalendar.add(Calendar.MONTH, -1)
        else -> yearCalendar.add(Calendar.YEAR, -1)
    }
    // Called only after the calendar has changed, so onSetDate sees the new date.
    onSetDate()
}

/**
 * Mirrors previous with +1 steps. One month forward from 31 January is clamped by Calendar to the
 * end of February.
 */
fun Spo2hDataSummaryActivity.next() {
    when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar.add(Calendar.DAY_OF_MONTH, 1)
        1 -> weekCalendar.add(Calendar.WEEK_OF_YEAR, 1)
        2 -> monthCalendar.add(Calendar.MONTH, 1)
        else -> yearCalendar.add(Calendar.YEAR, 1)
    }
    onSetDate()
}

/**
 * The dialog's callback writes straight into the same Calendar instance chosen here, so the tab's
 * own state changes in place.
 */
fun Spo2hDataSummaryActivity.pickDate() {
    val calendar = when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar
        1 -> weekCalendar
        2 -> monthCalendar
        else -> yearCalendar
    }
    // The year tab (position 3) opens no date dialog.
    if (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition != 3) {
        val uid = UserConfigMMKV.selectedFamilyId ?: return
        val cal = com.haibin.calendarview.Calendar()
        cal.year = TimeKit.getYear(calendar)
        // java.util.Calendar months count from 0 and this dialog's months from 1. For example,
        // January is 0 in java.util.Calendar and is sent to the dialog as 1.
        cal.month = TimeKit.getMonth(calendar) + 1
        cal.day = TimeKit.getDayOfMonth(calendar)
        val calDialog = CalendarDialog.newSelectedDateDialog("spo2", uid, cal) {
            // Converts back: a picked month of 3 is stored as Calendar month 2, which is March.
            calendar.set(it.year, it.month - 1, it.day)
            onSetDate()
        }
        calDialog.show(supportFragmentManager, null)
    }
}

fun Spo2hDataSummaryActivity.fetchDailyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    // Cancels the previous job so a slow reply for an older date or tab cannot draw over the newer
    // request.
    loadChartJob.safeCancel()
    loadChartJob = rxLifeScope.execute({
        val result = RxHttp.getEncrypt("/measure/getDaily").apply {
            addAll(HashMap<String, Any>().apply {
                this["uid"] = uid
                this["measureItemType"] = "spo2"
                // Only the daily request sends a time scale, since it is drawn as a line of
                // readings within one day.
                this["timeScale"] = Constants.Project.DATA_TIME_INTERVAL
                this["date"] = TimeKit.toPatternString(dayCalendar, "yyyy-MM-dd")
            })
            addHeader("decrypt", "1")
            setDecoderEnabled(true)
        }.toParser(object : BodyDataParser<Spo2hPack>() {}).await()
        val summary = result.summary
        // A missing list becomes empty, so the chart gets no points and lastOrNull yields null.
        val spo2hList = result.valueList ?: ArrayList()
        // The statistics block is hidden when no summary comes back, and the adapter is then given
        // null.
        findViewById<LinearLayout>(R.id.statisticLayout).visibility =
            if (summary != null) View.VISIBLE else View.GONE
        adapter.setData(summary?.toListStructure())
        fillSpo2hDailyChartData(dayCalendar, spo2hList, this@fetchDailyData, findViewById<LineChart>(R.id.chartDaily))
        // The second argument matches the span of the request: 1 here, and 7, 30 and 12 in the
        // other fetch functions.
        setTouchInfo(spo2hList.lastOrNull(), 1)
    }, {
    }, {
        // The loading overlay is shown here and hidden in the next block for every fetch.
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}


/**
 * Same flow as the daily fetch without timeScale. The date sent is whatever day weekCalendar
 * holds, not a computed week start.
 */
fun Spo2hDataSummaryActivity.fetchWeeklyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    loadChartJob.safeCancel()
    loadChartJob = rxLifeScope.execute({
        val result = RxHttp.getEncrypt("/measure/getWeekly").apply {
            addAll(HashMap<String, Any>().apply {
                this["uid"] = uid
                this["measureItemType"] = "spo2"
                this["date"] = TimeKit.toPatternString(weekCalendar, "yyyy-MM-dd")
            })
            addHeader("decrypt", "1")
            setDecoderEnabled(true)
        }.toParser(object : BodyDataParser<Spo2hPack>() {}).await()
        val summary = result.summary
        val spo2hList = result.valueList ?: ArrayList()
        findViewById<LinearLayout>(R.id.statisticLayout).visibility =
            if (summary != null) View.VISIBLE else View.GONE
        adapter.setData(summary?.toListStructure())
        // Seven candle slots, one per day of the week.
        fillSpo2hMultiDaysChartData(weekCalendar, spo2hList, 7, this@fetchWeeklyData, findViewById<CandleStickChart>(R.id.chartWeekly))
        setTouchInfo(spo2hList.lastOrNull(), 7)
    }, {
    }, {
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}

/**
 * Sends monthCalendar's full date, so the server receives a specific day within the month.
 */
fun Spo2hDataSummaryActivity.fetchMonthlyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    loadChartJob.safeCancel()
    loadChartJob = rxLifeScope.execute({
        val result = RxHttp.getEncrypt("/measure/getMonthly").apply {
            addAll(HashMap<String, Any>().apply {
                this["uid"] = uid
                this["measureItemType"] = "spo2"
                this["date"] = TimeKit.toPatternString(monthCalendar, "yyyy-MM-dd")
            })
            addHeader("decrypt", "1")
            setDecoderEnabled(true)
        }.toParser(object : BodyDataParser<Spo2hPack>() {}).await()
        val summary = result.summary
        val spo2hList = result.valueList ?: ArrayList()
        findViewById<LinearLayout>(R.id.statisticLayout).visibility =
            if (summary != null) View.VISIBLE else View.GONE
        adapter.setData(summary?.toListStructure())
        // Thirty slots are always passed, whatever the real length of the month.
        fillSpo2hMultiDaysChartData(monthCalendar, spo2hList, 30, this@fetchMonthlyData, findViewById<CandleStickChart>(R.id.chartMonthly))
        setTouchInfo(spo2hList.lastOrNull(), 30)
    }, {
    }, {
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}

/**
 * Sends yearCalendar's full yyyy-MM-dd date, not just the year.
 */
fun Spo2hDataSummaryActivity.fetchYearlyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    loadChartJob.safeCancel()
    loadChartJob = rxLifeScope.execute({
        val result = RxHttp.getEncrypt("/measure/getYearly").apply {
            addAll(HashMap<String, Any>().apply {
                this["uid"] = uid
                this["measureItemType"] = "spo2"
                this["date"] = TimeKit.toPatternString(yearCalendar, "yyyy-MM-dd")
            })
            addHeader("decrypt", "1")
            setDecoderEnabled(true)
        }.toParser(object : BodyDataParser<Spo2hPack>() {}).await()
        val summary = result.summary
        val spo2hList = result.valueList ?: ArrayList()
        findViewById<LinearLayout>(R.id.statisticLayout).visibility =
            if (summary != null) View.VISIBLE else View.GONE
        adapter.setData(summary?.toListStructure())
        // Twelve slots, one per month of the year.
        fillSpo2hMultiDaysChartData(yearCalendar, spo2hList, 12, this@fetchYearlyData, findViewById<CandleStickChart>(R.id.chartYearly))
        setTouchInfo(spo2hList.lastOrNull(), 12)
    }, {
    }, {
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}
