/*
 * Edits a long-sitting reminder: a daily start time, an end time and an interval threshold in
 * minutes. Each liveLongSeatSetting emission is copied into the private longSeatData, which the
 * pickers and the ruler then edit in place. Every handler is wrapped in longSeatData?.let, so
 * nothing responds until the first emission arrives. Edits stay local and are redrawn by
 * showConfig. Only the save button sends them, as a LongSeatSetting through configLongSeat, before
 * leaving the screen.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.TimePickerDialog
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.getHourOfDay
import com.jstudio.jkit.getMinute
import com.jstudio.jkit.setHourOfDay
import com.jstudio.jkit.setMinute
import com.evmero.protocol.model.datas.LongSeatData
import com.evmero.protocol.model.settings.LongSeatSetting
import kotlinx.android.synthetic.main.fragment_g_series_long_seat.*
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min

class GSeriesLongSeatSettingFragment : CommonFragment() {

    /**
     * Null until the first liveLongSeatSetting emission, and replaced by a fresh copy on every
     * later emission, which discards unsaved edits.
     */
    private var longSeatData: LongSeatData? = null

    override fun setViewLayout(): Int {
        return R.layout.fragment_g_series_long_seat
    }

    override fun initialize() {
        setAppBarTitle(R.string.long_seat_setting)
    }

    override fun bindEvent() {
        collapseAppBarLeftButton.setOnClickListener {
            supportActivity.onBackPressed()
        }
        startLayout.setOnClickListener {
            val startCalendar = Calendar.getInstance()
            val endCalendar = Calendar.getInstance()
            // Both calendars keep today's date with the stored hours and minutes applied, so the
            // check compares absolute times and the window cannot cross midnight.
            longSeatData?.let { data ->
                startCalendar.setHourOfDay(data.startHour)
                startCalendar.setMinute(data.startMinute)
                endCalendar.setHourOfDay(data.endHour)
                endCalendar.setMinute(data.endMinute)
                // The threshold is in minutes and is turned into milliseconds, for example 30
                // becomes 1,800,000.
                val interval = data.threshold * 60 * 1000L
                TimePickerDialog.show(parentFragmentManager, startCalendar) { date ->
                    if (date.time + interval > endCalendar.timeInMillis) {
                        ToastKit.show(R.string.start_or_end_time_not_correct)
                    } else {
                        startCalendar.timeInMillis = date.time
                        data.startHour = startCalendar.getHourOfDay()
                        data.startMinute = startCalendar.getMinute()
                        showConfig(data)
                    }
                }
            }
        }
        endLayout.setOnClickListener {
            val startCalendar = Calendar.getInstance()
            val endCalendar = Calendar.getInstance()
            longSeatData?.let { data ->
                startCalendar.setHourOfDay(data.startHour)
                startCalendar.setMinute(data.startMinute)
                endCalendar.setHourOfDay(data.endHour)
                endCalendar.setMinute(data.endMinute)
                val interval = 1000L * (data.threshold * 60)
                TimePickerDialog.show(parentFragmentManager, endCalendar) { date ->
                    if (startCalendar.timeInMillis + interval > date.time) {
                        ToastKit.show(R.string.start_or_end_time_not_correct)
                    } else {
                        endCalendar.timeInMillis = date.time
                        data.endHour = endCalendar.getHourOfDay()
                        data.endMinute = endCalendar.getMinute()
                        showConfig(data)
                    }
                }
            }
        }
        // Ruler changes only update the local data and the label; nothing is sent until save.
        intervalRulerView.setOnValueChangedListener {
            longSeatData?.let { data ->
                val value = it.toInt()
                data.threshold = value
                minute.text = "$value"
            }
        }

        GSeriesBleService.liveLongSeatSetting.observe(this) {
            // Copying into a new LongSeatData means later edits never modify the emitted object.
            val data = LongSeatData()
            data.isOpen = it.isOpen
            data.startHour = it.startHour
            data.startMinute = it.startMinute
            data.endHour = it.endHour
            data.endMinute = it.endMinute
            data.threshold = it.threshold
            data.status = it.status
            longSeatData = data
            // The ruler's bounds widen to include the current threshold, so an out-of-range value
            // stays selectable. For example, threshold 20 gives a range from 20 to 240, and 300
            // gives 30 to 300.
            intervalRulerView.setValue(
                min(30F, longSeatData!!.threshold.toFloat()),
                max(240.0F, longSeatData!!.threshold.toFloat()),
                longSeatData!!.threshold.toFloat(),
                1F,
                10
            )
            showConfig(longSeatData!!)
        }

        // Does nothing before the first emission. The isOpen value passed on is the one received,
        // because this screen never changes it.
        saveSetting.setOnClickListener {
            longSeatData?.let { data ->
                LogKit.d(javaClass.simpleName, data.toString())
                GSeriesBleService.configLongSeat(
                    LongSeatSetting(
                        data.startHour,
                        data.startMinute,
                        data.endHour,
                        data.endMinute,
                        data.threshold,
                        data.isOpen
                    )
                )
                ToastKit.show(R.string.save_successful)
                pop()
            }
        }
    }

    /**
     * Redraws the time and interval labels from the given data without touching the ruler.
     */
    fun showConfig(data: LongSeatData) {
        val startHour = data.startHour
        val startMinute = data.startMinute
        val endHour = data.endHour
        val endMinute = data.endMinute
        val threshold = data.threshold
        // Single-digit parts are zero-padded by hand, so hour 9 and minute 5 render as "09:05".
        startTime.text = "${if (startHour < 10) "0$startHour" else startHour}:${if (startMinute < 10) "0$startMinute" else startMinute}"
        endTime.text = "${if (endHour < 10) "0$endHour" else endHour}:${if (endMinute < 10) "0$endMinute" else endMinute}"
        minute.text = "$threshold"
    }
}
