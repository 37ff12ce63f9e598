/*
 * Shows heart rate variability charts for each period on top of PeriodDataActivity, plus a list of
 * the day's assessments. bindEvent pairs each of the four charts with a period name, so a picked
 * point is formatted with that period's date pattern. fetchChartData chooses the loader from the
 * current period and sends the matching name for week, month and year. doExtra hands the device's
 * stored HRV support flag to showContentOrNoData.
 */
package com.zenvolix.bestlink.module.data.heart

import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.HRVMultiDaysItem
import com.zenvolix.bestlink.entity.HRVResult
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.module.data.PeriodDataActivity
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.github.mikephil.charting.charts.Chart
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter

/**
 * HRV by day (each assessment, listed below the chart too), week and month (daily averages) and
 * year (monthly averages).
 */
class HeartHrvDataActivity : PeriodDataActivity() {

    /**
     * Declared lateinit, so reading it before initialize assigns it throws.
     */
    lateinit var adapter: HrvResultAdapter

    override fun setViewLayout() = R.layout.activity_heart_hrv_data

    override fun initialize() {
        setAppBarTitle(R.string.hrv)
        initPeriods(R.mipmap.img_hrv_placeholder, R.string.no_record_yet)
        adapter = HrvResultAdapter(this)
        findViewById<RecyclerView>(R.id.hrvDataList).addPaddingItemDecoration()
        findViewById<RecyclerView>(R.id.hrvDataList).adapter = adapter
    }

    override fun bindEvent() {
        super.bindEvent()
        // These names must match the ones in setTouchInfo: DAY and YEAR get their own pattern, and
        // any other string falls to MM/dd.
        listOf(R.id.chartDaily to "DAY", R.id.chartWeekly to "WEEK", R.id.chartMonthly to "MONTH", R.id.chartYearly to "YEAR").forEach { (id, type) ->
            findViewById<Chart<*>>(id).onPointPicked { setTouchInfo(it as? HRVMultiDaysItem, type) }
        }
    }

    /**
     * The HRV support flag stored for the bound device decides between content and the no-data
     * view.
     */
    override fun doExtra() = showContentOrNoData(DeviceConfigMMKV.isSupportHRV())

    fun onSetData() = onSetDate()

    /**
     * Any period other than DAY, WEEK or MONTH loads the year.
     */
    override fun fetchChartData() = when (period) {
        DAY -> fetchDailyData()
        WEEK -> fetchMultiDaysData("WEEK")
        MONTH -> fetchMultiDaysData("MONTH")
        else -> fetchMultiDaysData("YEAR")
    }

    override fun onPrevious() = previous()
    override fun onPickDate() = pickDate()
    override fun onNext() = next()

    /** Shows an HRV point at its time (DAY), date (WEEK, MONTH) or month (YEAR). */
    fun setTouchInfo(item: HRVMultiDaysItem?, dateType: String) {
        if (item == null) return setTouchText("--:--", "--")
        val pattern = when (dateType) {
            "DAY" -> "HH:mm"
            "YEAR" -> forString(R.string.mm_date_format)
            else -> "MM/dd"
        }
        // A null avgHrv shows as "--"; toInt truncates, so 45.9 shows as 45.
        setTouchText(TimeKit.toPatternString(item.assessTime, pattern), "${item.avgHrv?.toInt() ?: "--"}")
    }

    companion object {
        /** [autoExecuteNow]: there is data to load; [initAt]: the time the screen opens at. */
        fun showContext(context: Context, autoExecuteNow: Boolean, initAt: Long) {
            // The Boolean goes in arg1 and the Long in arg2, so a reader must ask for them with
            // those types.
            context.startActivity(Intent(context, HeartHrvDataActivity::class.java).putExtra("arg1", autoExecuteNow).putExtra("arg2", initAt))
        }

        /** The day's assessments: time and HRV. */
        class HrvResultAdapter(context: Context) : ListAdapter<HRVResult>(context, null) {
            override fun setViewLayout(type: Int) = R.layout.item_rv_heart_rate_data

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: HRVResult) {
                holder.containerView.findViewById<TextView>(R.id.itemTitle).text = TimeKit.toPatternString(entity.assessTime, "HH:mm")
                holder.containerView.findViewById<TextView>(R.id.itemData).text = "${entity.avgHrv?.toInt() ?: "--"}"
                // Every row's unit label is set to the milliseconds string, whatever the entity
                // holds.
                holder.containerView.findViewById<TextView>(R.id.infoValue).setText(R.string.millis_sec)
            }
        }
    }
}
