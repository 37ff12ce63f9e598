/*
 * Drives the blood-sugar history and summary screens. The history screen keeps one calendar each
 * for week, month and year. previous, next and pickDate move the calendar of the selected tab and
 * then call onSetData. fetchData loads the readings for that period into a scatter chart, then
 * loads period statistics for the pie chart, the min/max text and the two range markers. The
 * summary screen awaits two cached requests, the latest blood-sugar summary and the latest HbA1c
 * record, and fills its rows, goals, chart and labels from them, or hides them when a result is
 * null.
 */
package com.zenvolix.bestlink.module.data.bs

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CalendarDialog
import com.zenvolix.bestlink.entity.BloodSugar
import com.zenvolix.bestlink.entity.BloodSugarStatistics
import com.zenvolix.bestlink.entity.BloodSugarSummary
import com.zenvolix.bestlink.entity.GHbHisItem
import com.zenvolix.bestlink.loadsir.NoDataAndEvaluationCallback
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.data.bs.BloodSugarDataSummaryActivity.Companion.BsData
import com.zenvolix.bestlink.module.data.bs.BloodSugarDataSummaryActivity.Companion.BsGoal
import com.zenvolix.bestlink.network.BodyArrayParser
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.fillBloodSugarLast30DaysChartData
import com.zenvolix.bestlink.tools.fillBloodSugarMultiDaysChartData
import com.zenvolix.bestlink.tools.fillBloodSugarPieChartData
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.getMonthFirstDayTime
import com.zenvolix.bestlink.tools.getMonthLastDayTime
import com.zenvolix.bestlink.tools.getWeekFirstDayTime
import com.zenvolix.bestlink.tools.getWeekLastDayTime
import com.zenvolix.bestlink.tools.getYearFirstDayTime
import com.zenvolix.bestlink.tools.getYearLastDayTime
import com.zenvolix.bestlink.tools.safeCancel
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.charts.ScatterChart
import com.google.android.material.tabs.TabLayout
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.UIKit
import com.jstudio.jkit.isNullOrZero
import com.jstudio.jkit.round
import java.util.Calendar
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rxhttp.async
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

fun BloodSugarDataActivity.previous() {
    // Tab 0 is week, tab 1 is month, and any other position is year. Each tab has its own
    // calendar, so stepping one tab leaves the positions of the other two unchanged.
    val selectedTabId = findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition
    when (selectedTabId) {
        0 -> weekCalendar.apply { add(Calendar.WEEK_OF_YEAR, -1) }
        1 -> monthCalendar.apply { add(Calendar.MONTH, -1) }
        else -> yearCalendar.apply { add(Calendar.YEAR, -1) }
    }
    // The calendar is moved first so that onSetData reloads the new period.
    onSetData()
}

fun BloodSugarDataActivity.next() {
    val selectedTabId = findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition
    when (selectedTabId) {
        // Mirrors previous(): the calendar of the selected tab moves forward one week, month or
        // year.
        0 -> weekCalendar.apply { add(Calendar.WEEK_OF_YEAR, 1) }
        1 -> monthCalendar.apply { add(Calendar.MONTH, 1) }
        else -> yearCalendar.apply { add(Calendar.YEAR, 1) }
    }

    onSetData()
}

fun BloodSugarDataActivity.pickDate() {
    val selectedTabId = findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition
    // The calendar is chosen before the year-tab check, but for the year tab it goes unused
    // because no date dialog is offered there.
    val cal = when (selectedTabId) {
        0 -> weekCalendar
        1 -> monthCalendar
        else -> yearCalendar
    }

    if (findViewById<TabLayout>(R.id.tabLayout).selectedTabPosition == 2) return

    // With no selected family id the dialog is not opened at all.
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    // the calendar view counts months from 1
    val selected = com.haibin.calendarview.Calendar().apply {
        year = TimeKit.getYear(cal)
        month = TimeKit.getMonth(cal) + 1
        day = TimeKit.getDayOfMonth(cal)
    }
    CalendarDialog.newSelectedDateDialog("bs", uid, selected) {
        // The picked month is converted back by subtracting one before it goes into
        // java.util.Calendar, which counts months from 0. For example, a picked month of 3 is set
        // as 2. onSetData then reloads using the moved calendar.
        cal.set(it.year, it.month - 1, it.day)
        onSetData()
    }.show(supportFragmentManager, null)
}

fun BloodSugarDataActivity.fetchData(timeType: Int, periodType: Int) {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    // The result nests Triple(calendar, last-day time, first-day time) to (scatter chart to (date
    // pattern to statistics path)). timeType 7 selects the week set and 30 the month set; any
    // other value falls to the year set.
    val chart = when (timeType) {
        7 -> {
            Triple(
                weekCalendar,
                weekCalendar.getWeekLastDayTime(),
                weekCalendar.getWeekFirstDayTime()
            ) to (findViewById<ScatterChart>(R.id.chartWeekly) to ("yyyy-MM-dd" to "/bs/countBsGradebyWeek"))
        }
        30 -> {
            Triple(
                monthCalendar,
                monthCalendar.getMonthLastDayTime(),
                monthCalendar.getMonthFirstDayTime()
            ) to (findViewById<ScatterChart>(R.id.chartMonthly) to ("yyyy-MM" to "/bs/countBsGradebyMonth"))
        }
        else -> {
            Triple(
                yearCalendar,
                yearCalendar.getYearLastDayTime(),
                yearCalendar.getYearFirstDayTime()
            ) to (findViewById<ScatterChart>(R.id.chartYearly) to ("yyyy" to "/bs/countBsGradebyYear"))
        }
    }
    val times = chart.first
    val calendar = times.first
    val (preciseChart, statisticsURLConfig) = chart.second

    // Cancelling the previous job stops a slower earlier request from overwriting the chart after
    // the user has paged again.
    loadChartJob.safeCancel()
    loadChartJob = rxLifeScope.execute({
        val params = HashMap<String, Any?>().apply {
            put("uid", uid)
            // minTime takes the Triple's third value, the period's first day, and maxTime takes
            // its second, the last day.
            put("minTime", times.third)
            put("maxTime", times.second)
            // A periodType of 0 sends no timePeriod filter, so the readings of every meal period
            // are requested.
            if (periodType != 0) {
                put("timePeriod", periodType)
            }
        }
        val records = RxHttp.getEncrypt("/bs/getTimeRange")
            .addAll(params)
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(object : BodyArrayParser<BloodSugar>() {})
            .await()
        // The chart is filled even when records is empty, so paging to an empty period replaces
        // the previous period's points.
        fillBloodSugarMultiDaysChartData(this@fetchData, calendar, timeType, records, preciseChart)
        // The touch info is given the newest record, which is null when the list is empty.
        setTouchInfo(records.lastOrNull(), timeType)
        if (records.isEmpty()) {
            findViewById<LinearLayout>(R.id.statisticLayout).visibility = View.GONE
            return@execute
        }
        //请求图表统计
        params.remove("minTime")
        // The statistics request needs no range. It drops minTime and maxTime but keeps uid and
        // any timePeriod, and identifies the period by a formatted date instead.
        params.remove("maxTime")
        // The date comes from the tab's calendar in the tab's pattern. For example, the week tab
        // sends "yyyy-MM-dd" of the calendar's current day, and the year tab sends only "yyyy".
        params["date"] =
            TimeKit.toPatternString(times.first.timeInMillis, statisticsURLConfig.first)
        val statistics = RxHttp.getEncrypt(statisticsURLConfig.second)
            .addAll(params)
            .addHeader("decrypt", "1")
            .setDecoderEnabled(true)
            .toParser(object : BodyDataParser<BloodSugarStatistics>() {})
            .await()
        // The block is shown only when both maxGhb and minGhb are neither null nor zero. Otherwise
        // it is hidden and the pie chart and texts are left unchanged.
        findViewById<LinearLayout>(R.id.statisticLayout).visibility =
            if (!statistics.maxGhb.isNullOrZero() && !statistics.minGhb.isNullOrZero()) View.VISIBLE else View.GONE
        if (findViewById<LinearLayout>(R.id.statisticLayout).visibility == View.GONE) return@execute
        //饼图
        fillBloodSugarPieChartData(statistics, findViewById<PieChart>(R.id.bloodSugarDataPieChart))
        //文字摘要
        findViewById<TextView>(R.id.minBloodSugar).text = statistics.minGhb.toString()
        findViewById<TextView>(R.id.maxBloodSugar).text = statistics.maxGhb.toString()
        findViewById<TextView>(R.id.resultContent).text = statistics.result
        //indicator
        val minMarkerView = findViewById<TextView>(R.id.minMarker)
        val maxMarkerView = findViewById<TextView>(R.id.maxMarker)

        // Branches are tested in order, and the first match wins. For example, lowNum 0, highNum 3
        // and normalNum 5 fail the first five branches and reach the last, so the minimum is
        // marked normal and the maximum too high. When all three counts are zero or null, the
        // first branch marks both as normal.
        when {
            (statistics.lowNum.isNullOrZero() && statistics.highNum.isNullOrZero()) -> { //都是正常
                minMarkerView.setNormalMarker()
                maxMarkerView.setNormalMarker()
            }
            (statistics.lowNum.isNullOrZero() && statistics.normalNum.isNullOrZero()) -> { // 都是高
                minMarkerView.setTooHighMarker()
                maxMarkerView.setTooHighMarker()
            }
            (statistics.highNum.isNullOrZero() && statistics.normalNum.isNullOrZero()) -> { //都是低
                minMarkerView.setTooLowMarker()
                maxMarkerView.setTooLowMarker()
            }
            (statistics.lowNum > 0 && statistics.highNum > 0) -> { //低+高
                minMarkerView.setTooLowMarker()
                maxMarkerView.setTooHighMarker()
            }
            (statistics.lowNum > 0 && statistics.highNum.isNullOrZero()) -> { //低+正常
                minMarkerView.setTooLowMarker()
                maxMarkerView.setNormalMarker()
            }
            (statistics.highNum > 0 && statistics.lowNum.isNullOrZero()) -> { //正常+高
                minMarkerView.setNormalMarker()
                maxMarkerView.setTooHighMarker()
            }
        }
    }, null, {
        // The two trailing blocks passed to execute make chartLoadingLayout visible and gone
        // respectively. The null before them supplies no handler for that slot.
        UIKit.visible(findViewById<View>(R.id.chartLoadingLayout))
    }, {
        UIKit.gone(findViewById<View>(R.id.chartLoadingLayout))
    })
}

/**
 * Text, text colour and background are set together, so a reused TextView never keeps the colour
 * or shape of an earlier marker. The HbA1c label uses these helpers as well.
 */
private fun TextView.setTooLowMarker() {
    setText(R.string.too_low)
    setTextColor(R.color.label_warning.forColor())
    setBackgroundResource(R.drawable.shape_warning_label)
}

private fun TextView.setTooHighMarker() {
    setText(R.string.too_high)
    setTextColor(R.color.label_error.forColor())
    setBackgroundResource(R.drawable.shape_error_label)
}

private fun TextView.setNormalMarker() {
    setText(R.string.normal)
    setTextColor(R.color.label_normal.forColor())
    setBackgroundResource(R.drawable.shape_normal_label)
}

/**
 * Returns null when no family is selected. Otherwise it returns the Deferred of the /bs/monitor
 * request, which is built on the IO dispatcher.
 */
suspend fun getBloodSugarSummary(): Deferred<BloodSugarSummary>? = withContext(Dispatchers.IO) {
    val uid = UserConfigMMKV.selectedFamilyId ?: return@withContext null
    val params = HashMap<String, Any?>().apply {
        put("uid", uid)
    }
    // With this cache mode the network is tried first, and the cached copy is read only if the
    // request fails. The cache key embeds the params JSON, so each family id has its own cache
    // entry.
    RxHttp.getEncrypt("/bs/monitor")
        .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
        .setCacheKey("/bs/monitor?json=${JsonKit.parseToJson(params)}")
        .addAll(params)
        .addHeader("decrypt", "1")
        .setDecoderEnabled(true)
        .toParser(object : BodyDataParser<BloodSugarSummary>() {})
        .async(this)
}

/**
 * Same request shape as getBloodSugarSummary, aimed at /hemog/selectLast. It has its own cache
 * key, again per family id.
 */
suspend fun getHbA1cSummary(): Deferred<GHbHisItem>? = withContext(Dispatchers.IO) {
    val uid = UserConfigMMKV.selectedFamilyId ?: return@withContext null
    val params = HashMap<String, Any?>().apply {
        put("uid", uid)
    }
    RxHttp.getEncrypt("/hemog/selectLast")
        .setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
        .setCacheKey("/hemog/selectLast?json=${JsonKit.parseToJson(params)}")
        .addAll(params)
        .addHeader("decrypt", "1")
        .setDecoderEnabled(true)
        .toParser(object : BodyDataParser<GHbHisItem>() {})
        .async(this)
}

suspend fun BloodSugarDataSummaryActivity.setBloodSugarDataMonitoring(
    bloodSugarTask: Deferred<BloodSugarSummary?>?
) {

    // tryAwait turns a failed request into null. A null task is also treated as null, so both
    // cases take the no-data path below.
    val bloodSugarSummary = bloodSugarTask?.tryAwait()

    // The list always holds four rows, in the order before meal, postprandial, fasting and random,
    // each carrying the fixed code 3, 2, 1 or 4. A missing reading becomes 0.0, an empty grade and
    // time 0, so the adapter still receives a row for it.
    val bsData = ArrayList<BsData>().apply {
        add(
            BsData(
                bloodSugarSummary?.frontBs?.ghb ?: 0.0,
                bloodSugarSummary?.frontBs?.gradeCode ?: "",
                bloodSugarSummary?.frontBs?.recordTime ?: 0L,
                R.string.before_meal,
                3
            )
        )
        add(
            BsData(
                bloodSugarSummary?.afterBs?.ghb ?: 0.0,
                bloodSugarSummary?.afterBs?.gradeCode ?: "",
                bloodSugarSummary?.afterBs?.recordTime ?: 0L,
                R.string.postprandial,
                2
            )
        )
        add(
            BsData(
                bloodSugarSummary?.fastBs?.ghb ?: 0.0,
                bloodSugarSummary?.fastBs?.gradeCode ?: "",
                bloodSugarSummary?.fastBs?.recordTime ?: 0L,
                R.string.fasting,
                1
            )
        )
        add(
            BsData(
                bloodSugarSummary?.randomBs?.ghb ?: 0.0,
                bloodSugarSummary?.randomBs?.gradeCode ?: "",
                bloodSugarSummary?.randomBs?.recordTime ?: 0L,
                R.string.random,
                4
            )
        )
    }
    // The rows are set before the null check, so the no-data path still shows the four placeholder
    // rows.
    dataSummaryAdapter.setData(bsData)
    //Goal
    val goals = ArrayList<BsGoal>().apply {
        // A goal row is added only for a non-empty goal string, so goals holds zero, one or two
        // entries.
        if (!bloodSugarSummary?.afterGoal.isNullOrEmpty()) {
            add(
                BsGoal(
                    R.string.postprandial_bs_target.forString(),
                    bloodSugarSummary?.afterGoal ?: ""
                )
            )
        }
        if (!bloodSugarSummary?.fastGoal.isNullOrEmpty()) {
            add(BsGoal(R.string.fasting_goal.forString(), bloodSugarSummary?.fastGoal ?: ""))
        }
    }
    bsGoalAdapter.setData(goals)
    // With no summary, the evaluation prompt is shown only while the family has not been marked as
    // shown. The chart, description, divider and goal controls are then hidden.
    if (bloodSugarSummary == null) {
        val hasShown = UserConfigMMKV.hasUserShownBsEvaluate(UserConfigMMKV.selectedFamilyId!!)
        if (hasShown) {
            loadService.showSuccess()
        } else {
            loadService.showCallback(NoDataAndEvaluationCallback::class.java)
        }
        findViewById<TextView>(R.id.bsSubModuleTime).text = ""
        //clear chart
        UIKit.gone(findViewById<ScatterChart>(R.id.bsChart))
        UIKit.gone(findViewById<TextView>(R.id.bsDescText))
        UIKit.gone(findViewById<View>(R.id.hDivider2))
        UIKit.gone(findViewById<LinearLayout>(R.id.controlLayout))
        return
    }

    // bsLatestTime is only updated when a summary was returned. On the no-data path it keeps its
    // earlier value.
    bsLatestTime = bloodSugarSummary.lastTime
    findViewById<TextView>(R.id.bsSubModuleTime).text =
        "${R.string.recently_update.forString()} ${TimeKit.toPatternString(bloodSugarSummary.lastTime, R.string.mm_dd_date_format.forString())}"
    //图表
    findViewById<ScatterChart>(R.id.bsChart).visibility =
        if (bloodSugarSummary.last30BloodSugars.isNullOrEmpty()) View.GONE else View.VISIBLE

    // The chart is filled even when it has just been hidden, with an empty list standing in for a
    // null one.
    fillBloodSugarLast30DaysChartData(
        this@setBloodSugarDataMonitoring,
        bloodSugarSummary.last30BloodSugars ?: ArrayList(),
        findViewById<ScatterChart>(R.id.bsChart)
    )
    //描述
    findViewById<TextView>(R.id.bsDescText).visibility =
        if (bloodSugarSummary.result.isNullOrEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
    findViewById<TextView>(R.id.bsDescText).text = bloodSugarSummary.result

    // The divider and the goal controls both depend only on whether any goal row was added.
    findViewById<View>(R.id.hDivider2).visibility =
        if (goals.isNullOrEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }

    findViewById<LinearLayout>(R.id.controlLayout).visibility =
        if (goals.isEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
    loadService.showSuccess()
}

suspend fun BloodSugarDataSummaryActivity.setHbA1cDataMonitoring(
    hbA1cTask: Deferred<GHbHisItem?>?
) {
    // A failed or missing HbA1c result resets the value text to "--" and hides the risk label, the
    // description, the divider and the target.
    val hbA1cSummary = hbA1cTask?.tryAwait()
    if (hbA1cSummary == null) {
        findViewById<TextView>(R.id.hb1AcSubModuleTime).text = ""
        findViewById<TextView>(R.id.hb1AcSubModuleData1).text = "--"
        UIKit.gone(findViewById<TextView>(R.id.hb1AcSubModuleRiskContent))
        UIKit.gone(findViewById<TextView>(R.id.hb1AcDescText))
        UIKit.gone(findViewById<View>(R.id.hb1AcDivider))
        UIKit.gone(findViewById<TextView>(R.id.hb1AcControlTarget))
        return
    }
    gHbLatestTime = hbA1cSummary.recordTimeInMillis
    findViewById<TextView>(R.id.hb1AcSubModuleTime).text = TimeKit.toPatternString(
        hbA1cSummary.recordTimeInMillis,
        R.string.mm_dd_date_format.forString()
    )
    // A non-positive ghb is shown as "--" rather than as a number.
    findViewById<TextView>(R.id.hb1AcSubModuleData1).text =
        if (hbA1cSummary.ghb > 0) hbA1cSummary.ghb.round() else "--"
    UIKit.visible(findViewById<TextView>(R.id.hb1AcSubModuleRiskContent))
    // Status 0 is marked too low, 1 normal and 2 too high. Any other status leaves the label
    // visible with whatever it showed before.
    when (hbA1cSummary.status) {
        0 -> {
            findViewById<TextView>(R.id.hb1AcSubModuleRiskContent).setTooLowMarker()
        }
        1 -> {
            findViewById<TextView>(R.id.hb1AcSubModuleRiskContent).setNormalMarker()
        }
        2 -> {
            findViewById<TextView>(R.id.hb1AcSubModuleRiskContent).setTooHighMarker()
        }
    }
    findViewById<TextView>(R.id.hb1AcDescText).visibility =
        if (hbA1cSummary.feedBack.isNullOrEmpty()) {
            View.GONE
        } else {
            View.VISIBLE
        }
    findViewById<TextView>(R.id.hb1AcDescText).text = hbA1cSummary.feedBack

    // The divider and the target line appear only for a positive target. A null target counts as
    // 0.
    val goal = hbA1cSummary.target ?: 0.0
    val hasGoal = goal > 0
    findViewById<View>(R.id.hb1AcDivider).visibility =
        if (hasGoal) {
            View.VISIBLE
        } else {
            View.GONE
        }
    findViewById<TextView>(R.id.hb1AcControlTarget).visibility =
        if (hasGoal) {
            View.VISIBLE
        } else {
            View.GONE
        }
    // The text is set even when the line is hidden. For example, a target of 6.5 gives the control
    // goal label followed by "：6.5%".
    findViewById<TextView>(R.id.hb1AcControlTarget).text =
        "${R.string.control_goal.forString()}：${hbA1cSummary.target ?: 0}%"
}
