/*
 * Provides an abstract one-day chart screen and five concrete sleep screens that differ only in
 * their title and support check. The base fixes the periods to DAY, links the daily chart's picked
 * point to a time and an integer value, and calls the support lambda each time doExtra runs. Each
 * subclass supplies fetchChartData and the previous, pick-date and next actions by forwarding to
 * the base helpers. Each subclass opens itself through the reified start helper, which passes the
 * arg1 and arg2 extras.
 */
package com.zenvolix.bestlink.module.data.sleep

import android.content.Context
import android.content.Intent
import androidx.annotation.StringRes
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.SleepApnea
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.module.data.PeriodDataActivity
import com.github.mikephil.charting.charts.Chart
import com.jstudio.jkit.TimeKit

/**
 * Base of the one-night sleep measures (apnea, hypoxia, cardiac load, activity, respiratory
 * rate): a line of the night's values by time, paged by day; a tapped point shows its time and
 * value. [title] names the measure; [isSupport] tells whether the bound device measures it.
 */
abstract class SleepDailyDataActivity(@StringRes private val title: Int, private val isSupport: () -> Boolean?) : PeriodDataActivity() {

    /**
     * Only DAY is listed, so these screens page by single nights.
     */
    override val periods = intArrayOf(DAY)

    override fun setViewLayout() = R.layout.activity_sleep_daily_data

    override fun initialize() {
        setAppBarTitle(title)
        initPeriods(R.mipmap.img_sleep_placeholder, R.string.no_record_yet)
    }

    override fun bindEvent() {
        super.bindEvent()
        findViewById<Chart<*>>(R.id.chartDaily).onPointPicked {
            // Points of any type other than SleepApnea give dashes, so each measure's chart must
            // supply SleepApnea entries for a pick to show a value.
            val value = it as? SleepApnea ?: return@onPointPicked setTouchInfo("--:--", "--")
            // value1 is truncated, so 17.8 shows as 17.
            setTouchInfo(TimeKit.toPatternString(value.recordTime, "HH:mm"), value.value1.toInt().toString())
        }
    }

    /**
     * isSupport is read fresh on each call and may return null.
     */
    override fun doExtra() = showContentOrNoData(isSupport())

    fun onSetDateAndData() = onSetDate()

    fun setTouchInfo(time: String, content: String) = setTouchText(time, content)

    companion object {
        // inline with reified T lets the Intent name the concrete subclass, which a plain generic
        // function could not do.
        inline fun <reified T : SleepDailyDataActivity> start(context: Context, hasData: Boolean, time: Long) {
            context.startActivity(Intent(context, T::class.java).putExtra("arg1", hasData).putExtra("arg2", time))
        }
    }
}

/**
 * Apnea, hypoxia and the sleep gesture screen share the general sleep support flag, while cardiac
 * load and respiratory rate use their own flags.
 */
class SleepApneaDataActivity : SleepDailyDataActivity(R.string.sleep_apnea, DeviceConfigMMKV::isSupportSleep) {
    override fun fetchChartData() = fetchDailyData()
    override fun onPrevious() = previous()
    override fun onPickDate() = pickDate()
    override fun onNext() = next()

    companion object {
        fun showContent(context: Context, hasData: Boolean, time: Long) = start<SleepApneaDataActivity>(context, hasData, time)
    }
}

class SleepHypoxiaDataActivity : SleepDailyDataActivity(R.string.sleep_hypoxia, DeviceConfigMMKV::isSupportSleep) {
    override fun fetchChartData() = fetchDailyData()
    override fun onPrevious() = previous()
    override fun onPickDate() = pickDate()
    override fun onNext() = next()

    companion object {
        fun showContent(context: Context, hasData: Boolean, time: Long) = start<SleepHypoxiaDataActivity>(context, hasData, time)
    }
}

class SleepCardiacLoadActivity : SleepDailyDataActivity(R.string.cardiac_load, DeviceConfigMMKV::isSupportCardiacLoad) {
    override fun fetchChartData() = fetchDailyData()
    override fun onPrevious() = previous()
    override fun onPickDate() = pickDate()
    override fun onNext() = next()

    companion object {
        fun showContent(context: Context, hasData: Boolean, time: Long) = start<SleepCardiacLoadActivity>(context, hasData, time)
    }
}

class SleepActivityGestureActivity : SleepDailyDataActivity(R.string.sleep_gesture, DeviceConfigMMKV::isSupportSleep) {
    override fun fetchChartData() = fetchDailyData()
    override fun onPrevious() = previous()
    override fun onPickDate() = pickDate()
    override fun onNext() = next()

    companion object {
        fun showContent(context: Context, hasData: Boolean, time: Long) = start<SleepActivityGestureActivity>(context, hasData, time)
    }
}

class SleepRespiratoryRateDataActivity : SleepDailyDataActivity(R.string.respiratory_rate, DeviceConfigMMKV::isSupportRespiratoryRateInNight) {
    override fun fetchChartData() = fetchDailyData()
    override fun onPrevious() = previous()
    override fun onPickDate() = pickDate()
    override fun onNext() = next()

    companion object {
        fun showContent(context: Context, hasData: Boolean, time: Long) = start<SleepRespiratoryRateDataActivity>(context, hasData, time)
    }
}
