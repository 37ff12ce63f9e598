package com.zenvolix.bestlink.module.data.bs

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.BloodSugar
import com.zenvolix.bestlink.module.data.PeriodDataActivity
import com.github.mikephil.charting.charts.Chart
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.round

/**
 * Blood sugar readings by week, month and year (a point per reading), with the period's lowest
 * and highest values, their grades and the share of low, normal and high readings. Started with
 * "arg1" = the time period shown (1 fasting, 2 postprandial, 3 before meal, 4 random, 0 all) and
 * "arg2" = the time to open at.
 */
class BloodSugarDataActivity : PeriodDataActivity() {

    override val periods = intArrayOf(WEEK, MONTH, YEAR)
    private val timePeriod by lazy { intent.getIntExtra("arg1", 0) }

    override fun setViewLayout() = R.layout.activity_blood_sugar_data

    override fun initialize() {
        setAppBarTitle(R.string.blood_sugar_management)
        initCalendars()
    }

    override fun bindEvent() {
        super.bindEvent()
        listOf(R.id.chartWeekly to WEEK, R.id.chartMonthly to MONTH, R.id.chartYearly to YEAR).forEach { (id, type) ->
            findViewById<Chart<*>>(id).onPointPicked { setTouchInfo(it as? BloodSugar, type) }
        }
    }

    override fun doExtra() = onSetData()

    fun onSetData() = onSetDate()

    override fun fetchChartData() = fetchData(period, timePeriod)

    override fun onPrevious() = previous()
    override fun onPickDate() = pickDate()
    override fun onNext() = next()

    /** Shows a reading's time and value; [timeType] is the chart's period (7, 30, 12). */
    fun setTouchInfo(bloodSugar: BloodSugar?, timeType: Int) {
        if (bloodSugar == null) return setTouchText("--:--", "--")
        setTouchText(TimeKit.toPatternString(bloodSugar.recordTime, if (timeType == YEAR) "yyyy/MM/dd HH:mm" else "MM/dd HH:mm"), bloodSugar.ghb.round())
    }
}
