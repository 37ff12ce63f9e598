/*
 * Shows heart rate charts for each period on top of PeriodDataActivity, with a statistics list
 * below. A picked point on the daily chart shows its time and its average as an integer. The week,
 * month and year charts show a min to max range, each with its own date pattern. fetchChartData
 * chooses the loader by the current period, and doExtra passes null where other screens pass a
 * device support flag.
 */
package com.zenvolix.bestlink.module.data.heart

import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.MeasureValue
import com.zenvolix.bestlink.module.data.PeriodDataActivity
import com.zenvolix.bestlink.module.data.heart.HeartPpgDetailActivity.Companion.PpgHeartRateAdapter
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.github.mikephil.charting.charts.Chart
import com.jstudio.jkit.TimeKit

/**
 * Heart rate by day (a line of the slot averages), week, month and year (a min–max candle per day
 * or month), with the period's statistics below.
 */
class HeartRateDataActivity : PeriodDataActivity() {

    /**
     * Reuses the PPG detail screen's heart rate adapter for the statistics rows; it starts with an
     * empty list.
     */
    lateinit var adapter: PpgHeartRateAdapter

    override fun setViewLayout() = R.layout.activity_heart_rate_data

    override fun initialize() {
        setAppBarTitle(R.string.heart_rate)
        initPeriods(R.mipmap.img_heart_placeholder, R.string.no_record_yet)
        adapter = PpgHeartRateAdapter(this, mutableListOf())
        findViewById<RecyclerView>(R.id.statisticList).addPaddingItemDecoration()
        findViewById<RecyclerView>(R.id.statisticList).adapter = adapter
    }

    override fun bindEvent() {
        super.bindEvent()
        findViewById<Chart<*>>(R.id.chartDaily).onPointPicked {
            // A null pick, or a point that is not a MeasureValue, resets the touch text to dashes.
            val value = it as? MeasureValue ?: return@onPointPicked setTouchInfo("--:--", "--")
            setTouchInfo(TimeKit.toPatternString(value.recordTime, "HH:mm"), "${value.avgValue.toInt()}")
        }
        // Week and month share MM/dd; the year uses the localised month format string.
        listOf(R.id.chartWeekly to "MM/dd", R.id.chartMonthly to "MM/dd", R.id.chartYearly to forString(R.string.mm_date_format)).forEach { (id, pattern) ->
            findViewById<Chart<*>>(id).onPointPicked {
                val value = it as? MeasureValue ?: return@onPointPicked setTouchInfo("--:--", "--")
                // toInt truncates each bound, so 58.7 and 112.2 show as 58 ~ 112.
                setTouchInfo(TimeKit.toPatternString(value.recordTime, pattern), "${value.minValue.toInt()} ~ ${value.maxValue.toInt()}")
            }
        }
    }

    /**
     * No support flag is passed here, unlike the HRV and sleep screens.
     */
    override fun doExtra() = showContentOrNoData(null)

    override fun fetchChartData() = when (period) {
        DAY -> fetchDailyData()
        WEEK -> fetchWeeklyData()
        MONTH -> fetchMonthlyData()
        else -> fetchYearlyData()
    }

    override fun onPrevious() = previous()
    override fun onPickDate() = pickDate()
    override fun onNext() = next()

    fun setTouchInfo(time: String, content: String) = setTouchText(time, content)

    companion object {
        /** [autoExecuteNow]: there is data to load; [initAt]: the time the screen opens at. */
        fun showContent(context: Context, autoExecuteNow: Boolean, initAt: Long) {
            // The Boolean goes in arg1 and the Long in arg2, matching the other period screens'
            // launchers.
            context.startActivity(Intent(context, HeartRateDataActivity::class.java).putExtra("arg1", autoExecuteNow).putExtra("arg2", initAt))
        }
    }
}
