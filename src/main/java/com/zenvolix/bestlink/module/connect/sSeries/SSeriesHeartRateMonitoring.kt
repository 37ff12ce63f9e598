/*
 * Edits the watch's heart-rate monitoring schedule and alert thresholds, keeps them in an MMKV
 * store and sends them to the device over BLE. initialize copies the stored values into the
 * widgets. The handlers in bindEvent change only the widgets and two slider fields. The save
 * button then reads everything back, writes the stored properties, builds two SDK config objects
 * and hands them to SSeriesBleService. The start and stop labels hold the chosen times as text,
 * parsed back through the host activity, so their format carries the state between picking and
 * saving.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import android.view.MotionEvent
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.TimePickerDialog
import com.zenvolix.bestlink.mmkv.boolean_
import com.zenvolix.bestlink.mmkv.int_
import com.zenvolix.bestlink.tools.forString
import com.google.android.material.slider.Slider
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.hourOfDay
import com.jstudio.jkit.minute
import com.tencent.mmkv.MMKV
import com.talbeto.sdk.bean.TGHeartRateMonitoringModeConfig
import com.talbeto.sdk.bean.TGHeartRateRangeConfig
import kotlinx.android.synthetic.main.fragment_s_series_heart_rate_monitoring.*
import java.util.Calendar

class SSeriesHeartRateMonitoring : CommonFragment() {

    /**
     * Each property below is backed by this MMKV instance, so each read and write goes straight to
     * storage; until a save, the defaults apply, e.g. 09:00 to 23:00 every 15 minutes, alert
     * between 60 and 100.
     */
    private val hrMonitoringMMKVData = MMKV.mmkvWithID("heart_rate_monitoring")
    private var isHasRange by boolean_(hrMonitoringMMKVData, "has_range", false)
    private var startHour by int_(hrMonitoringMMKVData, "start_hour", 9)
    private var startMinute by int_(hrMonitoringMMKVData, "start_minute", 0)
    private var stopHour by int_(hrMonitoringMMKVData, "stop_hour", 23)
    private var stopMinute by int_(hrMonitoringMMKVData, "stop_minute", 0)
    private var intervalTime by int_(hrMonitoringMMKVData, "interval", 15)
    private var hrAlert by boolean_(hrMonitoringMMKVData, "alert_on", true)
    private var maxHeartRate by int_(hrMonitoringMMKVData, "max_rate", 100)
    private var minHeartRate by int_(hrMonitoringMMKVData, "min_rate", 60)

    /**
     * Holds the slider choices until save; only the save button copies them into the stored rates,
     * so leaving without saving drops them.
     */
    private var maxHeartRateSlider = 100
    private var minHeartRateSlider = 60

    /**
     * The cast means this fragment works only inside SSeriesDeviceSettingsActivity; elsewhere the
     * first access throws ClassCastException.
     */
    private val deviceActivity by lazy { supportActivity as SSeriesDeviceSettingsActivity }

    override fun setViewLayout(): Int = R.layout.fragment_s_series_heart_rate_monitoring

    override fun initialize() {
        setAppBarTitle(R.string.hr_detection_setting)

        // The stored flag is the inverse of the toggle: checked means all day, with no time range.
        allDayToggle.isChecked = !isHasRange
        startTime.text = deviceActivity.getTime(startHour, startMinute)
        stopTime.text = deviceActivity.getTime(stopHour, stopMinute)
        rangeToggle.isChecked = hrAlert
        interval.text = intervalTime.toString()
        maxRate.text = forString(R.string.heart_rate_placeholder_dynamic).format(maxHeartRate.toString())
        maxRateSlider.value = maxHeartRate.toFloat()
        maxHeartRateSlider = maxHeartRate
        minRate.text = forString(R.string.heart_rate_placeholder_dynamic).format(minHeartRate.toString())
        minRateSlider.value = minHeartRate.toFloat()
        minHeartRateSlider = minHeartRate
        intervalRulerView.setCurrentValue(intervalTime)

        // Runs after the toggles are set so enabled state and dimming match the loaded values.
        updateUI()
    }

    override fun bindEvent() {
        collapseAppBarLeftButton.setOnClickListener { supportActivity.onBackPressed() }
        allDayToggle.setOnClickListener { updateUI() }
        rangeToggle.setOnClickListener { updateUI() }

        startLayout.setOnClickListener { view ->
            val startCalendar = Calendar.getInstance()
            // Both calendars start from the current moment with only hour and minute replaced, so
            // they fall on the same day and compare by time of day.
            val endCalendar = Calendar.getInstance()

            startCalendar.hourOfDay = deviceActivity.getHourByTime(startTime.text.toString())
            startCalendar.minute = deviceActivity.getMinuteByTime(startTime.text.toString())
            endCalendar.hourOfDay = deviceActivity.getHourByTime(stopTime.text.toString())
            endCalendar.minute = deviceActivity.getMinuteByTime(stopTime.text.toString())

            // The interval label is in minutes and becomes milliseconds, e.g. 15 gives 900000.
            val interval = (this@SSeriesHeartRateMonitoring.interval.text.toString().toInt()) * 60 * 1000

            TimePickerDialog.show(
                parentFragmentManager,
                startCalendar,
            ) {
                // A start is kept only if at least one interval remains before the stop; with stop
                // 23:00 and interval 15, 22:45 is accepted and 22:50 is rejected.
                if (endCalendar.timeInMillis < (it.time + interval)) {
                    ToastKit.show(R.string.start_or_end_time_not_correct)
                    return@show
                }
                startCalendar.timeInMillis = it.time
                startTime.text = deviceActivity.getTime(startCalendar.hourOfDay, startCalendar.minute)
            }
        }
        stopLayout.setOnClickListener { view ->
            val startCalendar = Calendar.getInstance()
            val endCalendar = Calendar.getInstance()

            startCalendar.hourOfDay = deviceActivity.getHourByTime(startTime.text.toString())
            startCalendar.minute = deviceActivity.getMinuteByTime(startTime.text.toString())
            endCalendar.hourOfDay = deviceActivity.getHourByTime(stopTime.text.toString())
            endCalendar.minute = deviceActivity.getMinuteByTime(stopTime.text.toString())

            val interval = (this@SSeriesHeartRateMonitoring.interval.text.toString().toInt()) * 60 * 1000

            TimePickerDialog.show(
                parentFragmentManager,
                endCalendar,
            ) {
                // Mirror of the start check: the stop must be at least one interval after the
                // start.
                if ((startCalendar.timeInMillis + interval) > (it.time)) {
                    ToastKit.show(R.string.start_or_end_time_not_correct)
                    return@show
                }
                endCalendar.timeInMillis = it.time
                stopTime.text = deviceActivity.getTime(endCalendar.hourOfDay, endCalendar.minute)
            }
        }
        intervalRulerView.setOnValueChangedListener {
            // The label, not the ruler, is what the time pickers and save read the interval from.
            interval.text = it.toInt().toString()
        }
        // keep the parent from intercepting touches while the ruler is dragged
        intervalRulerView.setOnTouchListener { v, event ->
            if (v == intervalRulerView && intervalRulerView.isEnabled()) {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> v.parent.requestDisallowInterceptTouchEvent(true)
                    MotionEvent.ACTION_UP -> v.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            // Returning false after performClick leaves the ruler to handle the touch itself.
            v.performClick()
            false
        }


        // Fires only when the drag ends, so the label and the held value change once per gesture.
        maxRateSlider.addTouchListener {
            maxRate.text = forString(R.string.heart_rate_placeholder_dynamic).format(it.value.toInt().toString())
            maxHeartRateSlider = it.value.toInt()
        }
        minRateSlider.addTouchListener {
            minRate.text = forString(R.string.heart_rate_placeholder_dynamic).format(it.value.toInt().toString())
            minHeartRateSlider = it.value.toInt()
        }
        saveSetting.setOnClickListener {
            // Stored properties are written first, and the SDK configs below are built from them,
            // so device and storage get the same values.
            isHasRange = !allDayToggle.isChecked
            startHour = deviceActivity.getHourByTime(startTime.text.toString())
            startMinute = deviceActivity.getMinuteByTime(startTime.text.toString())
            intervalTime = interval.text.toString().toInt()
            stopHour = deviceActivity.getHourByTime(stopTime.text.toString())
            stopMinute = deviceActivity.getMinuteByTime(stopTime.text.toString())
            hrAlert = rangeToggle.isChecked
            maxHeartRate = maxHeartRateSlider
            minHeartRate = minHeartRateSlider

            val hrConfig = TGHeartRateMonitoringModeConfig()
            hrConfig.setHasRange(isHasRange)
            hrConfig.startHour = startHour
            hrConfig.startMinute = startMinute
            hrConfig.interval = intervalTime
            hrConfig.stopHour = stopHour
            hrConfig.stopMinute = stopMinute
            // mode 1 when the alert is off, 0 when it is on
            hrConfig.mode = if (!hrAlert) 1 else 0

            val rangeConfig = TGHeartRateRangeConfig()
            // Both limits are switched on or off together by the one alert toggle.
            rangeConfig.enableMin = hrAlert
            rangeConfig.enableMax = hrAlert
            rangeConfig.maxHr = maxHeartRate
            rangeConfig.minHr = minHeartRate


            // The success toast and pop follow right after these calls, with no result checked.
            SSeriesBleService.configHRMonitoringMode(hrConfig)
            SSeriesBleService.configHeartRateRange(rangeConfig)
            ToastKit.show(R.string.save_successful)
            pop()
        }
    }

    /**
     * Controls that do not apply are disabled and dimmed to half opacity; the stop row and the min
     * row copy the alpha of their partner row.
     */
    private fun updateUI() {
        startLayout.isEnabled = !allDayToggle.isChecked
        startLayout.alpha = if (allDayToggle.isChecked) 0.5F else 1F
        stopLayout.isEnabled = !allDayToggle.isChecked
        stopLayout.alpha = startLayout.alpha
        maxRateLayout.isEnabled = rangeToggle.isChecked
        maxRateLayout.alpha = if (rangeToggle.isChecked) 1F else 0.5F
        maxRateSlider.isEnabled = rangeToggle.isChecked
        minRateLayout.isEnabled = rangeToggle.isChecked
        minRateLayout.alpha = maxRateLayout.alpha
        minRateSlider.isEnabled = rangeToggle.isChecked

    }

    /**
     * Only the end-of-touch callback is passed on, so slider values are read once per gesture, not
     * while dragging.
     */
    private fun Slider.addTouchListener(onStopTracking: (Slider) -> Unit) {
        addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
            }

            override fun onStopTrackingTouch(slider: Slider) {
                onStopTracking.invoke(slider)
            }

        })
    }
}
