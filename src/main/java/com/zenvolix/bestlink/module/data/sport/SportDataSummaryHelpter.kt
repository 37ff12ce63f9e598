/*
 * Extension functions that drive a sport statistics screen with week, month and year tabs, plus
 * one standalone fetch of single-sport records. The selected tab position chooses which of the
 * activity's three calendars (weekCalendar, monthCalendar, yearCalendar) previous, next and
 * pickDate move; each of them then calls onSetDate. Each fetch function cancels the running
 * loadChartJob, stores the new job in its place, and requests the endpoint for its period using
 * the selected family member's uid and the matching calendar's date. The response then fills the
 * statistics adapter, that period's bar chart and the touch info. Every entry point returns early
 * when no family id is selected.
 */
package com.zenvolix.bestlink.module.data.sport

import android.view.View
import android.widget.LinearLayout
import androidx.core.view.isVisible
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CalendarDialog
import com.zenvolix.bestlink.entity.SingleSportRecordData
import com.zenvolix.bestlink.entity.SportPack
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyArrayParser
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.fillSportMultiDaysChartData
import com.zenvolix.bestlink.tools.safeCancel
import com.github.mikephil.charting.charts.BarChart
import com.google.android.material.tabs.TabLayout
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.UIKit
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withContext
import rxhttp.async
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

/**
 * Runs on the IO dispatcher and yields null when no family member is selected. Otherwise it starts
 * the request with async in this scope and returns the Deferred, which the caller awaits for the
 * records. Paging is fixed to page 1 with 10 items, so only the first ten records are asked for.
 */
suspend fun getWeeklySportRecord(): Deferred<List<SingleSportRecordData>>? =
    withContext(Dispatchers.IO) {
        val uid = UserConfigMMKV.selectedFamilyId ?: return@withContext null
        val param: MutableMap<String, Any> = HashMap()
        param["uid"] = uid
        param["measureItemType"] = "sport_single"
        param["pageSize"] = 10
        param["pageNum"] = 1
        RxHttp.getEncrypt("/sport/data/sport/single/list/week")
            .addAll(param)
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser<List<SingleSportRecordData>>(object :
                BodyArrayParser<SingleSportRecordData>() {
            }).async(this)
    }

/**
 * Tab 0 moves the week calendar back one week, tab 1 moves the month calendar back one month, and
 * any other position moves the year calendar back one year. onSetDate then runs with the moved
 * calendar.
 */
fun SportDataDetailActivity.previous() {
    when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> weekCalendar.add(Calendar.WEEK_OF_YEAR, -1)
        1 -> monthCalendar.add(Calendar.MONTH, -1)
        else -> yearCalendar.add(Calendar.YEAR, -1)
    }
    onSetDate()
}

/**
 * Same tab-to-calendar choice as previous, but steps one unit forward.
 */
fun SportDataDetailActivity.next() {
    when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> weekCalendar.add(Calendar.WEEK_OF_YEAR, 1)
        1 -> monthCalendar.add(Calendar.MONTH, 1)
        else -> yearCalendar.add(Calendar.YEAR, 1)
    }
    onSetDate()
}

fun SportDataDetailActivity.pickDate() {
    // The chosen object is the activity's own Calendar, not a copy, so the dialog callback below
    // changes the tab's date directly.
    val currentCalendar = when (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition) {
        0 -> weekCalendar
        1 -> monthCalendar
        else -> yearCalendar
    }
    // The year tab (position 2) opens no dialog, so date picking works only for week and month.
    if (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition == 2) {
        return
    }
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    val selectedDate = com.haibin.calendarview.Calendar().apply {
        this.year = TimeKit.getYear(currentCalendar)
        // java.util.Calendar months start at 0 while this calendar's months start at 1, so March
        // is 2 there and 3 here. The callback subtracts 1 to convert back.
        this.month = TimeKit.getMonth(currentCalendar) + 1
        this.day = TimeKit.getDayOfMonth(currentCalendar)
    }
    CalendarDialog.newSelectedDateDialog(
        "sport",
        uid,
        selectedDate,
    ) {
        // Writes the picked day into the tab's calendar before onSetDate, so later fetches read
        // the new date.
        currentCalendar.set(it.year, it.month - 1, it.day)
        onSetDate()
    }.show(supportFragmentManager, null)
}

fun SportDataDetailActivity.fetchWeeklyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    // Cancels the previous load so that a rapid tab or date change cannot let an older response
    // draw over the newer one.
    loadChartJob.safeCancel()
    loadChartJob = rxLifeScope.execute(
        {
            val param: MutableMap<String, Any> = HashMap()
            param["uid"] = uid
            param["measureItemType"] = "sport"
            // Sends the week calendar's current day in yyyy-MM-dd form.
            param["date"] = TimeKit.toPatternString(weekCalendar, "yyyy-MM-dd")
            val sportPack = RxHttp.getEncrypt("/measure/getWeekly")
                .addAll(param)
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser<SportPack>(object : BodyDataParser<SportPack>() {
                }).await()
            val summary = sportPack.summary
            // A missing value list becomes empty, so the chart still fills and lastOrNull yields
            // null instead of failing.
            val list = sportPack.valueList ?: ArrayList()
            // The statistics block is shown only when a summary came back; with no summary the
            // adapter receives null.
            findViewById<LinearLayout>(R.id.statisticLayout).isVisible = summary != null
            adapter.setData(summary?.toListStructure(type))
            // 7 is the number of day slots drawn on the weekly chart, starting from weekCalendar.
            fillSportMultiDaysChartData(
                weekCalendar,
                list,
                type,
                7,
                this@fetchWeeklyData,
                findViewById<BarChart>(R.id.chartWeekly)
            )
            // Passes the newest entry (or null when the list is empty) with the same slot count as
            // the chart.
            setTouchInfo(list.lastOrNull(), 7)
        },
        {
        },
        {
            // The third block shows the chart loading layout and the fourth hides it.
            UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
        },
        {
            UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
        }
    )
}

fun SportDataDetailActivity.fetchMonthlyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    loadChartJob.safeCancel()
    loadChartJob = rxLifeScope.execute(
        {
            val param: MutableMap<String, Any> = HashMap()
            param["uid"] = uid
            param["measureItemType"] = "sport"
            // Sends the month calendar's current day, not the first of the month.
            param["date"] = TimeKit.toPatternString(monthCalendar, "yyyy-MM-dd")
            val sportPack = RxHttp.getEncrypt("/measure/getMonthly")
                .addAll(param)
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser<SportPack>(object : BodyDataParser<SportPack>() {
                }).await()
            val summary = sportPack.summary
            val list = sportPack.valueList ?: ArrayList()
            findViewById<LinearLayout>(R.id.statisticLayout).isVisible = summary != null
            adapter.setData(summary?.toListStructure(type))
            fillSportMultiDaysChartData(
                monthCalendar,
                list,
                type,
                30,
                this@fetchMonthlyData,
                findViewById<BarChart>(R.id.chartMonthly)
            )
            setTouchInfo(list.lastOrNull(), 30)
        },
        {
        },
        {
            UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
        },
        {
            UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
        }
    )
}

fun SportDataDetailActivity.fetchYearlyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    loadChartJob.safeCancel()
    loadChartJob = rxLifeScope.execute(
        {
            val param: MutableMap<String, Any> = HashMap()
            param["uid"] = uid
            param["measureItemType"] = "sport"
            // Sends the year calendar's full day in the same yyyy-MM-dd pattern.
            param["date"] = TimeKit.toPatternString(yearCalendar, "yyyy-MM-dd")
            val sportPack = RxHttp.getEncrypt("/measure/getYearly")
                .addAll(param)
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser<SportPack>(object : BodyDataParser<SportPack>() {
                }).await()
            val summary = sportPack.summary
            val list = sportPack.valueList ?: ArrayList()
            findViewById<LinearLayout>(R.id.statisticLayout).isVisible = summary != null
            adapter.setData(summary?.toListStructure(type))
            fillSportMultiDaysChartData(
                yearCalendar,
                list,
                type,
                12,
                this@fetchYearlyData,
                findViewById<BarChart>(R.id.chartYearly)
            )
            // Touch info starts on the last returned month, using the same count of 12.
            setTouchInfo(list.lastOrNull(), 12)
        },
        {
        },
        {
            UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
        },
        {
            UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
        }
    )
}
