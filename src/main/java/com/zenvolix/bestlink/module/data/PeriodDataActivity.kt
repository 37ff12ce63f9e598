package com.zenvolix.bestlink.module.data

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.view.forEachIndexed
import androidx.core.view.isVisible
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.loadsir.HealthDataNoContentCallback
import com.zenvolix.bestlink.loadsir.HealthDataNoDeviceCallback
import com.zenvolix.bestlink.module.connect.DeviceScanQRCodeActivity
import com.zenvolix.bestlink.tools.isSameDay
import com.zenvolix.bestlink.tools.isSameWeek
import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.material.tabs.TabLayout
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.invisible
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import java.util.Calendar
import kotlinx.coroutines.Job

/**
 * Base of the chart screens that page one measure by period, as the SpO2 and temperature screens
 * do: one calendar per period, the tab bar showing child i of chartViewContainer for tab i, the
 * date bar (previousDate / selectedDate / nextDate, next disabled on the current period) and the
 * no-data pages over chartAndDataLayout. Started with "arg1" = has data, "arg2" = the time to open
 * at. [periods] names the period of each tab.
 */
abstract class PeriodDataActivity : CommonActivity() {

    protected open val periods = intArrayOf(DAY, WEEK, MONTH, YEAR)
    protected val hasHistoryData by lazy { intent.getBooleanExtra("arg1", false) }
    protected val latestDateWithData by lazy { intent.getLongExtra("arg2", System.currentTimeMillis()) }

    private val nowCalendar: Calendar = Calendar.getInstance()
    val dayCalendar: Calendar = Calendar.getInstance()
    val weekCalendar: Calendar = Calendar.getInstance()
    val monthCalendar: Calendar = Calendar.getInstance()
    val yearCalendar: Calendar = Calendar.getInstance()
    var loadChartJob: Job? = null
    lateinit var loadService: LoadService<Any>

    /** The period of the selected tab (a screen without tabs has one period); no selection counts as the last one. */
    val period: Int get() = periods.getOrElse(findViewById<TabLayout?>(R.id.tabLayout)?.selectedTabPosition ?: 0) { periods.last() }

    private val periodStr: String
        get() = when (period) {
            DAY -> TimeKit.toPatternString(dayCalendar, "yyyy-MM-dd")
            WEEK -> {
                // A copy, so weekCalendar itself stays where it is.
                val copy = weekCalendar.clone() as Calendar
                "${TimeKit.toPatternString(TimeKit.setToMin(copy, 7), "yyyy-MM-dd")} ~ ${TimeKit.toPatternString(TimeKit.setToMax(copy, 7), "yyyy-MM-dd")}"
            }
            MONTH -> TimeKit.toPatternString(monthCalendar, "yyyy-MM")
            else -> TimeKit.toPatternString(yearCalendar, "yyyy")
        }

    /** Loads the chart of the selected tab at its calendar. */
    abstract fun fetchChartData()

    abstract fun onPrevious()
    abstract fun onPickDate()
    abstract fun onNext()

    /**
     * Starts every calendar at the launch time and sets up the no-data pages of the chart area:
     * without data they show [image] and [title]; without a device the button scans and binds one.
     */
    protected fun initPeriods(@DrawableRes image: Int, @StringRes title: Int) {
        initCalendars()
        loadService = LoadSir.getDefault().register(findViewById(R.id.chartAndDataLayout))
        loadService.setCallBack(HealthDataNoContentCallback::class.java) { _, view ->
            view.findViewById<ImageView>(R.id.placeholderImage).setImageResource(image)
            view.findViewById<TextView>(R.id.title).setText(title)
            view.findViewById<View>(R.id.nextStep).invisible()
        }
        loadService.setCallBack(HealthDataNoDeviceCallback::class.java) { _, view ->
            view.findViewById<ImageView>(R.id.placeholderImage).setImageResource(image)
            view.findViewById<TextView>(R.id.title).setText(title)
            view.findViewById<View>(R.id.nextStep).setOnClickListener { DeviceScanQRCodeActivity.scanAndBindDirectly(this) }
        }
    }

    /** Starts every calendar at the launch time. */
    protected fun initCalendars() = listOf(dayCalendar, weekCalendar, monthCalendar, yearCalendar).forEach { it.timeInMillis = latestDateWithData }

    /** Shows the chart (and loads it) with data, else the page that fits; [isSupport] as in showCorrectLoadSir. */
    protected fun showContentOrNoData(isSupport: Boolean?) = showCorrectLoadSir(loadService, hasHistoryData, isSupport) { onSetDate() }

    override fun bindEvent() {
        findViewById<View>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }
        findViewById<TabLayout?>(R.id.tabLayout)?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                findViewById<ViewGroup>(R.id.chartViewContainer).forEachIndexed { index, view ->
                    view.isVisible = tab.position == index
                }
                onSetDate()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        findViewById<View>(R.id.previousDate).setOnClickListener { onPrevious() }
        findViewById<View>(R.id.selectedDate).setOnClickListener { onPickDate() }
        findViewById<View>(R.id.nextDate).setOnClickListener { onNext() }
    }

    /** Reloads the selected tab's chart, shows its period and blocks paging past the current one. */
    fun onSetDate() {
        fetchChartData()
        findViewById<TextView>(R.id.selectedDate).text = periodStr
        findViewById<View>(R.id.nextDate).isEnabled = when (period) {
            DAY -> !nowCalendar.isSameDay(dayCalendar)
            WEEK -> !nowCalendar.isSameWeek(weekCalendar)
            MONTH -> !(TimeKit.getMonth(nowCalendar) == TimeKit.getMonth(monthCalendar) && TimeKit.getYear(nowCalendar) == TimeKit.getYear(monthCalendar))
            else -> TimeKit.getYear(nowCalendar) != TimeKit.getYear(yearCalendar)
        }
    }

    /** Shows the picked point's time and value in dataPointTime and subModuleData1. */
    fun setTouchText(time: String, content: String) {
        findViewById<TextView>(R.id.dataPointTime).text = time
        findViewById<TextView>(R.id.subModuleData1).text = content
    }

    /** Passes the source object of a tapped entry (null when the selection is cleared) to [block]. */
    protected fun Chart<*>.onPointPicked(block: (Any?) -> Unit) =
        setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry?, h: Highlight?) = block(e?.data)
            override fun onNothingSelected() = block(null)
        })

    companion object {
        const val DAY = 1
        const val WEEK = 7
        const val MONTH = 30
        const val YEAR = 12
    }
}
