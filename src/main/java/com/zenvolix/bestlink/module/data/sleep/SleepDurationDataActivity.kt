/*
 * Shows sleep duration charts for each period on top of PeriodDataActivity and fills a statistics
 * list. A picked week, month or year point updates the touch text with its sleep time. The same
 * SleepDurationStatistics is also passed to setStatisticDetail, so the details follow the
 * selection. fetchChartData chooses the loader by the current period, and doExtra uses the
 * device's stored sleep support flag.
 */
package com.zenvolix.bestlink.module.data.sleep

import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.SleepDurationStatistics
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.module.data.PeriodDataActivity
import com.zenvolix.bestlink.module.data.heart.HeartPpgDetailActivity.Companion.PpgHeartRateAdapter
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.github.mikephil.charting.charts.Chart
import com.jstudio.jkit.TimeKit

/**
 * Sleep by night (the sleep stages curve), week, month and year (a bar of sleep time per night or
 * month); the statistics and the stage pie chart below follow the picked night or bar.
 */
class SleepDurationDataActivity : PeriodDataActivity() {

    /**
     * Reuses the PPG heart rate adapter for the statistic rows, starting with an empty list.
     */
    lateinit var adapter: PpgHeartRateAdapter

    override fun setViewLayout() = R.layout.activity_sleep_duration_data

    override fun initialize() {
        setAppBarTitle(R.string.sleep_duration)
        initPeriods(R.mipmap.img_sleep_placeholder, R.string.no_record_yet)
        adapter = PpgHeartRateAdapter(this, mutableListOf())
        findViewById<RecyclerView>(R.id.statisticList).addPaddingItemDecoration()
        findViewById<RecyclerView>(R.id.statisticList).adapter = adapter
    }

    override fun bindEvent() {
        super.bindEvent()
        // Only the week, month and year charts get a pick handler here; the daily chart gets none.
        listOf(R.id.chartWeekly to "MM/dd", R.id.chartMonthly to "MM/dd", R.id.chartYearly to forString(R.string.mm_date_format)).forEach { (id, pattern) ->
            findViewById<Chart<*>>(id).onPointPicked {
                // A null or foreign pick shows dashes with 0 seconds and skips setStatisticDetail,
                // so the previous details stay on screen.
                val data = it as? SleepDurationStatistics ?: return@onPointPicked setTouchInfo("--:--", 0)
                // allSleepTime is in seconds: 27000 becomes 7 hours (27000 / 3600) and 30 minutes
                // (27000 % 3600 / 60).
                setTouchInfo(TimeKit.toPatternString(data.recordTime, pattern), data.allSleepTime)
                setStatisticDetail(data)
            }
        }
    }

    override fun doExtra() = showContentOrNoData(DeviceConfigMMKV.isSupportSleep())

    override fun fetchChartData() = when (period) {
        DAY -> fetchDailyData()
        WEEK -> fetchWeeklyData()
        MONTH -> fetchMonthlyData()
        else -> fetchYearlyData()
    }

    override fun onPrevious() = previous()
    override fun onPickDate() = pickDate()
    override fun onNext() = next()

    /** Shows the span or date with the sleep time, [seconds] as hours and minutes ("--" for none). */
    fun setTouchInfo(time: String, seconds: Int) = setTouchText(
        time,
        if (seconds <= 0) "--" else "${seconds / 3600}${forString(R.string.hrs)}${seconds % 3600 / 60}${forString(R.string.mins)}"
    )

    companion object {
        fun showContent(context: Context, hasData: Boolean, time: Long) {
            // The Boolean goes in arg1 and the Long in arg2.
            context.startActivity(Intent(context, SleepDurationDataActivity::class.java).putExtra("arg1", hasData).putExtra("arg2", time))
        }
    }
}
