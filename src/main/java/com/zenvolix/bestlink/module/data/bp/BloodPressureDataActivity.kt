/*
 * Fills in the PeriodDataActivity frame for blood pressure. The selected period picks one of four
 * fetch methods, a tap on any chart shows that reading as systolic/diastolic, and a list shows the
 * period's statistics. Date paging is delegated to previous, pickDate and next.
 */
package com.zenvolix.bestlink.module.data.bp

import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.MeasureValue
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.module.data.PeriodDataActivity
import com.zenvolix.bestlink.module.data.heart.HeartPpgDetailActivity.Companion.PpgHeartRateAdapter
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.github.mikephil.charting.charts.Chart
import com.jstudio.jkit.TimeKit

/**
 * Blood pressure by day (a line per systolic and diastolic reading), week, month and year (a
 * candle per day or month), with the period's statistics below.
 */
class BloodPressureDataActivity : PeriodDataActivity() {

    lateinit var adapter: PpgHeartRateAdapter

    override fun setViewLayout() = R.layout.activity_blood_pressure_data

    override fun initialize() {
        setAppBarTitle(R.string.blood_pressure)
        // Must run before doExtra, because it sets the lateinit loadService that
        // showContentOrNoData uses.
        initPeriods(R.mipmap.img_heart_placeholder, R.string.no_record_yet)
        adapter = PpgHeartRateAdapter(this, mutableListOf())
        findViewById<RecyclerView>(R.id.statisticList).addPaddingItemDecoration()
        findViewById<RecyclerView>(R.id.statisticList).adapter = adapter
    }

    override fun bindEvent() {
        super.bindEvent()
        // Each chart carries its own scale, so a point tapped on chartYearly passes 12 and is
        // shown by month.
        listOf(R.id.chartDaily to DAY, R.id.chartWeekly to WEEK, R.id.chartMonthly to MONTH, R.id.chartYearly to YEAR).forEach { (id, scale) ->
            findViewById<Chart<*>>(id).onPointPicked { setTouchInfo(it as? MeasureValue, scale) }
        }
    }

    override fun doExtra() = showContentOrNoData(DeviceConfigMMKV.isSupportBP())

    /**
     * 1, 7 and 30 pick their fetch; any other period, 12 included, loads the year.
     */
    override fun fetchChartData() = when (period) {
        DAY -> fetchDailyData()
        WEEK -> fetchWeeklyData()
        MONTH -> fetchMonthlyData()
        else -> fetchYearlyData()
    }

    override fun onPrevious() = previous()
    override fun onPickDate() = pickDate()
    override fun onNext() = next()

    /** Shows a reading as systolic/diastolic at its time (1 = day) or date (7, 30) or month (12). */
    fun setTouchInfo(measureValue: MeasureValue?, timeScale: Int) {
        // A cleared selection shows placeholders instead of a reading.
        if (measureValue == null) return setTouchText("--:--", "--")
        val pattern = when (timeScale) {
            DAY -> "HH:mm"
            YEAR -> forString(R.string.mm_date_format)
            else -> "MM/dd"
        }
        // toInt truncates, so 120.7 and 80.2 show as "120/80".
        setTouchText(TimeKit.toPatternString(measureValue.recordTime, pattern), "${measureValue.value1.toInt()}/${measureValue.value2.toInt()}")
    }

    companion object {
        fun showContent(context: Context, hasData: Boolean, time: Long) {
            // The base class reads "arg1" as has-data and "arg2" as the time to open at.
            context.startActivity(Intent(context, BloodPressureDataActivity::class.java).putExtra("arg1", hasData).putExtra("arg2", time))
        }
    }
}
