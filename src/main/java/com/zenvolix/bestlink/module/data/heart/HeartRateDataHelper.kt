/*
 * Extension functions on HeartRateDataActivity that move, pick and load the heart-rate period
 * shown under the activity's tabs. Tab position 0, 1 and 2 map to dayCalendar, weekCalendar and
 * monthCalendar, and any other position maps to yearCalendar. previous, next and pickDate change
 * only the matching calendar and then call onSetDate. Each fetch function reads its calendar and
 * requests that period for UserConfigMMKV.selectedFamilyId, then fills the statistics list, the
 * period's chart and the touch info from the parsed HeartRatePack. All four fetches share
 * loadChartJob, which is cancelled before each new load is stored.
 */
package com.zenvolix.bestlink.module.data.heart

import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CalendarDialog
import com.zenvolix.bestlink.constants.Constants
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.fillHeartRateDailyChartData
import com.zenvolix.bestlink.tools.fillHeartRateMultiDaysChartData
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.safeCancel
import com.github.mikephil.charting.charts.CandleStickChart
import com.github.mikephil.charting.charts.LineChart
import com.google.android.material.tabs.TabLayout
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.UIKit
import java.util.Calendar
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

/**
 * Steps the selected tab's calendar back one unit of its own period and calls onSetDate; the other
 * three calendars keep their dates.
 */
fun HeartRateDataActivity.previous() {
    when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar.add(Calendar.DATE, -1)
        1 -> weekCalendar.add(Calendar.WEEK_OF_YEAR, -1)
        2 -> monthCalendar.add(Calendar.MONTH, -1)
        else -> yearCalendar.add(Calendar.YEAR, -1)
    }
    onSetDate()
}

/**
 * Moves the selected tab's calendar forward one unit; for example, adding WEEK_OF_YEAR to a
 * Wednesday lands on the next Wednesday.
 */
fun HeartRateDataActivity.next() {
    when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar.add(Calendar.DATE, 1)
        1 -> weekCalendar.add(Calendar.WEEK_OF_YEAR, 1)
        2 -> monthCalendar.add(Calendar.MONTH, 1)
        else -> yearCalendar.add(Calendar.YEAR, 1)
    }
    onSetDate()
}

/**
 * Opens a date dialog seeded from the selected tab's calendar, and writes the picked day back into
 * that same calendar.
 */
fun HeartRateDataActivity.pickDate() {
    val calendar = when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> dayCalendar
        1 -> weekCalendar
        2 -> monthCalendar
        else -> yearCalendar
    }
    // Only tab position 3 has no picker and returns here; the function also returns without a
    // dialog when no family id is stored.
    if (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition == 3) return
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    // The dialog's calendar counts months from 1 while java.util.Calendar counts from 0, hence the
    // +1 here and the -1 in the callback; for example, March is 2 in Calendar and 3 here.
    val date = com.haibin.calendarview.Calendar().apply {
        year = TimeKit.getYear(calendar)
        month = TimeKit.getMonth(calendar) + 1
        day = TimeKit.getDayOfMonth(calendar)
    }
    CalendarDialog.newSelectedDateDialog("heart_rate", uid, date) {
        // This is Calendar.set(year, month, date), which changes only those three fields, so other
        // fields such as time of day are kept.
        calendar[it.year, it.month - 1] = it.day
        onSetDate()
    }.show(supportFragmentManager, null)
}


/**
 * Loads one day of samples for dayCalendar and draws them on the daily line chart; it sends no
 * request when no family id is stored.
 */
fun HeartRateDataActivity.fetchDailyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    // Stops the load that loadChartJob still holds before replacing it, so only the newest chart
    // load is kept there.
    loadChartJob.safeCancel()
    loadChartJob = execute(this@fetchDailyData.rxLifeScope, {
        // Only the daily request sends timeScale; date is the selected day formatted as
        // yyyy-MM-dd.
        val parameter = RxHttp.getEncrypt("/measure/getDaily").apply {
            addAll(hashMapOf(
                "uid" to uid,
                "measureItemType" to "heart_rate",
                "timeScale" to Constants.Project.DATA_TIME_INTERVAL,
                "date" to TimeKit.toPatternString(dayCalendar, "yyyy-MM-dd")
            ))
            // Every fetch in this file sets this decrypt header together with the enabled decoder.
            addHeader("decrypt", "1")
            setDecoderEnabled(true)
        }
        val heartRatePack = parameter.toParser(DailyHeartRateParser()).await()
        val statistic = heartRatePack.summary
        // A missing valueList becomes an empty list, so the chart is still filled and the touch
        // info falls back to placeholders.
        val heartRateList = heartRatePack.valueList ?: arrayListOf()
        // The statistics row is hidden when the reply has no summary, and setData then receives
        // null.
        findViewById<LinearLayout>(R.id.statisticLayout).visibility = if (statistic != null) View.VISIBLE else View.GONE
        // Calling removeAt(2) twice drops the third and fourth entries, because the first removal
        // shifts the fourth entry into index 2; for example, [a, b, c, d, e] becomes [a, b, e].
        // The list from toListStructure must hold at least four entries.
        adapter.setData(statistic?.toListStructure()?.apply {
            removeAt(2)
            removeAt(2)
        })
        fillHeartRateDailyChartData(dayCalendar, heartRateList, this@fetchDailyData, findViewById<LineChart>(R.id.chartDaily))
        // The touch info starts on the newest sample and shows its time as HH:mm and its average
        // cut by toInt; for example, 72.9 shows as 72.
        val lastHeartRate = heartRateList.lastOrNull()
        if (lastHeartRate == null) {
            setTouchInfo("--:--", "--")
        } else {
            setTouchInfo(
                TimeKit.toPatternString(lastHeartRate.recordTime, "HH:mm"),
                "${lastHeartRate.avgValue.toInt()}"
            )
        }
    }, {}, {
        // The third lambda passed to execute shows chartLoadingLayout, and the fourth hides it.
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}

/**
 * Follows the same flow as fetchDailyData but for weekCalendar: it draws 7 days of candles on
 * chartWeekly and labels the last point MM/dd with a min ~ max range, such as 58 ~ 97.
 */
fun HeartRateDataActivity.fetchWeeklyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    loadChartJob.safeCancel()
    loadChartJob = execute(this@fetchWeeklyData.rxLifeScope, {
        // The date sent is the calendar's current day inside the week, not necessarily the week's
        // first day, and no timeScale is sent.
        val parameter = RxHttp.getEncrypt("/measure/getWeekly").apply {
            addAll(
                hashMapOf(
                    "uid" to uid,
                    "measureItemType" to "heart_rate",
                    "date" to TimeKit.toPatternString(weekCalendar, "yyyy-MM-dd")
                )
            )
            addHeader("decrypt", "1")
            setDecoderEnabled(true)
        }

        val heartRatePack = parameter.toParser(WeeklyHeartRateParser()).await()
        val statistic = heartRatePack.summary
        val heartRateList = heartRatePack.valueList ?: arrayListOf()
        findViewById<LinearLayout>(R.id.statisticLayout).visibility = if (statistic != null) View.VISIBLE else View.GONE
        adapter.setData(statistic?.toListStructure()?.apply {
            removeAt(2)
            removeAt(2)
        })
        fillHeartRateMultiDaysChartData(weekCalendar, heartRateList, 7, this@fetchWeeklyData, findViewById<CandleStickChart>(R.id.chartWeekly))
        val lastHeartRate = heartRateList.lastOrNull()
        if (lastHeartRate == null) {
            setTouchInfo("--:--", "--")
        } else {
            setTouchInfo(
                TimeKit.toPatternString(lastHeartRate.recordTime, "MM/dd"),
                "${lastHeartRate.minValue.toInt()} ~ ${lastHeartRate.maxValue.toInt()}"
            )
        }
    }, {}, {
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}

/**
 * Monthly variant of the same request against /measure/getMonthly; it passes a fixed 30 to the
 * multi-day chart and labels the last point MM/dd.
 */
fun HeartRateDataActivity.fetchMonthlyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    loadChartJob.safeCancel()
    loadChartJob = execute(this@fetchMonthlyData.rxLifeScope, {
        val parameter = RxHttp.getEncrypt("/measure/getMonthly").apply {
            addAll(
                hashMapOf(
                    "uid" to uid,
                    "measureItemType" to "heart_rate",
                    "date" to TimeKit.toPatternString(monthCalendar, "yyyy-MM-dd")
                )
            )
            addHeader("decrypt", "1")
            setDecoderEnabled(true)
        }

        val heartRatePack = parameter.toParser(MonthlyHeartRateParser()).await()
        val statistic = heartRatePack.summary
        val heartRateList = heartRatePack.valueList ?: arrayListOf()
        findViewById<LinearLayout>(R.id.statisticLayout).visibility = if (statistic != null) View.VISIBLE else View.GONE
        adapter.setData(statistic?.toListStructure()?.apply {
            removeAt(2)
            removeAt(2)
        })
        fillHeartRateMultiDaysChartData(monthCalendar, heartRateList, 30, this@fetchMonthlyData, findViewById<CandleStickChart>(R.id.chartMonthly))
        val lastHeartRate = heartRateList.lastOrNull()
        if (lastHeartRate == null) {
            setTouchInfo("--:--", "--")
        } else {
            setTouchInfo(
                TimeKit.toPatternString(lastHeartRate.recordTime, "MM/dd"),
                "${lastHeartRate.minValue.toInt()} ~ ${lastHeartRate.maxValue.toInt()}"
            )
        }
    }, {}, {
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}

/**
 * Yearly variant that passes 12 to the chart; the last point's label uses the pattern from
 * R.string.mm_date_format rather than a fixed one.
 */
fun HeartRateDataActivity.fetchYearlyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    loadChartJob.safeCancel()
    loadChartJob = execute(this@fetchYearlyData.rxLifeScope, {
        val parameter = RxHttp.getEncrypt("/measure/getYearly").apply {
            addAll(
                hashMapOf(
                    "uid" to uid,
                    "measureItemType" to "heart_rate",
                    "date" to TimeKit.toPatternString(yearCalendar, "yyyy-MM-dd")
                )
            )
            addHeader("decrypt", "1")
            setDecoderEnabled(true)
        }
        val heartRatePack = parameter.toParser(YearlyHeartRateParser()).await()
        val statistic = heartRatePack.summary
        val heartRateList = heartRatePack.valueList ?: arrayListOf()
        findViewById<LinearLayout>(R.id.statisticLayout).visibility = if (statistic != null) View.VISIBLE else View.GONE
        adapter.setData(statistic?.toListStructure()?.apply {
            removeAt(2)
            removeAt(2)
        })
        fillHeartRateMultiDaysChartData(yearCalendar, heartRateList, 12, this@fetchYearlyData, findViewById<CandleStickChart>(R.id.chartYearly))
        val lastHeartRate = heartRateList.lastOrNull()
        if (lastHeartRate == null) {
            setTouchInfo("--:--", "--")
        } else {
            setTouchInfo(
                TimeKit.toPatternString(lastHeartRate.recordTime, forString(R.string.mm_date_format)),
                "${lastHeartRate.minValue.toInt()} ~ ${lastHeartRate.maxValue.toInt()}"
            )
        }
    }, {}, {
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}
