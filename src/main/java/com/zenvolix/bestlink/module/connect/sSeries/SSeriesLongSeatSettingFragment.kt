/*
 * Edits a daily reminder schedule: an on/off switch, a start–end window, an optional noon break
 * inside that window, and a reminder interval in minutes. Saved values come from an MMKV store and
 * are shown in the labels by initialize. The time pickers and ruler then edit only the on-screen
 * labels. The save button reads the labels back, stores them, and sends them to the device through
 * SSeriesBleService.configLongSeat. The label texts are the working state between dialogs.
 * distance holds the window length in minutes and caps the interval the ruler will accept.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.TimePickerDialog
import com.zenvolix.bestlink.mmkv.boolean_
import com.zenvolix.bestlink.mmkv.int_
import com.zenvolix.bestlink.view.RulerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit
import com.tencent.mmkv.MMKV
import com.talbeto.sdk.bean.TGSedentaryConfig
import java.util.Calendar

class SSeriesLongSeatSettingFragment : CommonFragment() {

    /**
     * The fragment must be hosted by SSeriesDeviceSettingsActivity, or this cast throws on first
     * use. That activity supplies the helpers that turn hour/minute pairs into label text and
     * parse label text back into hours, minutes and milliseconds.
     */
    private val deviceActivity: SSeriesDeviceSettingsActivity by lazy { supportActivity as SSeriesDeviceSettingsActivity }

    // Length of the reminder period in minutes
    var distance = 0L

    /**
     * All persisted fields below live in this one MMKV instance, keyed as written. Other code
     * reading the same schedule must open the same ID.
     */
    private val longSeatDataMMKV: MMKV = MMKV.mmkvWithID("long_seat_data")

    /**
     * The defaults describe the first-run schedule: both switches off, window 09:00–23:00, noon
     * break 13:00–14:00, interval 50 minutes.
     */
    private  var functionOnOff by longSeatDataMMKV.boolean_("function_onOff", false)
    private  var startHour by longSeatDataMMKV.int_("start_hour",9)
    private  var startMinute by longSeatDataMMKV.int_("start_minute", 0)
    private var endHour by longSeatDataMMKV.int_("end_hour", 23)
    private var endMinute by longSeatDataMMKV.int_("end_minute", 0)
    private var noonTimeOnOff by longSeatDataMMKV.boolean_("noon_onOff", false)
    private var noonStartHour by longSeatDataMMKV.int_("noon_start_hour",13)
    private var noonStartMinute by longSeatDataMMKV.int_("noon_start_minute", 0)
    private var noonStopHour by longSeatDataMMKV.int_("noon_stop_hour", 14)
    private var noonStopMinute by longSeatDataMMKV.int_("noon_stop_minute", 0)
    private var interval by longSeatDataMMKV.int_("interval", 50)


    /**
     * Copies the stored schedule into the views. updateUI runs last, so the enabled and dimmed
     * states match the switches just set.
     */
    override fun initialize() {

        setAppBarTitle(R.string.long_seat_setting)

        requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked = functionOnOff

        requireView().findViewById<SwitchMaterial>(R.id.noonTimeToggle).isChecked = noonTimeOnOff

        requireView().findViewById<TextView>(R.id.startTime).text = deviceActivity.getTime(startHour, startMinute)

        requireView().findViewById<TextView>(R.id.endTime).text = deviceActivity.getTime(endHour, endMinute)

        requireView().findViewById<TextView>(R.id.noonStartTime).text = deviceActivity.getTime(noonStartHour, noonStartMinute)

        requireView().findViewById<TextView>(R.id.noonEndTime).text = deviceActivity.getTime(noonStopHour, noonStopMinute)

        requireView().findViewById<TextView>(R.id.minute).text = interval.toString()

        requireView().findViewById<RulerView>(R.id.intervalRulerView).setCurrentValue(interval)

        // Window length in minutes from the stored times. With the defaults this is 23*60 − 9*60 =
        // 840. The ruler listener rejects intervals above it.
        distance = (endHour * 60 + endMinute - (startHour * 60 + startMinute)).toLong()

        updateUI()

    }

    override fun bindEvent() {

        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed() }

        // The listener runs after the switch has toggled its own checked state, so updateUI sees
        // the new value.
        requireView().findViewById<View>(R.id.functionToggle).setOnClickListener {
            updateUI()
        }

        requireView().findViewById<View>(R.id.noonTimeToggle).setOnClickListener {
            updateUI()
        }

        requireView().findViewById<View>(R.id.startLayout).setOnClickListener {

            // Both calendars are seeded from the current labels rather than the stored fields.
            // Edits made but not yet saved still constrain this picker. Only hour and minute are
            // set, so the date is today's.
            val calendar = Calendar.getInstance()

            val endDate = Calendar.getInstance()

            TimeKit.setHourOfDay(calendar, deviceActivity.getHourByTime(requireView().findViewById<TextView>(R.id.startTime).text.toString()))
            TimeKit.setMinute(calendar, deviceActivity.getMinuteByTime(requireView().findViewById<TextView>(R.id.startTime).text.toString()))

            TimeKit.setHourOfDay(endDate, deviceActivity.getHourByTime(requireView().findViewById<TextView>(R.id.endTime).text.toString()))
            TimeKit.setMinute(endDate, deviceActivity.getMinuteByTime(requireView().findViewById<TextView>(R.id.endTime).text.toString()))

            // Current interval in milliseconds, e.g. 50 min → 3,000,000 ms. The chosen start must
            // leave at least one interval before the end.
            val  min = requireView().findViewById<TextView>(R.id.minute).text.toString().toInt() * 60 * 1000

            TimePickerDialog.show(parentFragmentManager, calendar) {

                // Example: end 23:00, interval 50; picking 22:30 gives 23:20, which is after
                // 23:00, so the pick is rejected and nothing changes.
                if (it.time + min > endDate.timeInMillis) {
                    ToastKit.show(R.string.start_or_end_time_not_correct)
                    return@show
                }

                // With the noon break on, the start may not fall after the noon start. This keeps
                // the break inside the window.
                if (it.time > deviceActivity.getTimeInMillis(requireView().findViewById<TextView>(R.id.noonStartTime).text.toString()) && requireView().findViewById<SwitchMaterial>(R.id.noonTimeToggle).isChecked ) {
                    ToastKit.show(R.string.noon_or_start_time_error)
                    return@show
                }

                calendar.timeInMillis = it.time

                // Recomputes the window in whole minutes for the ruler check. Example: start
                // 10:00, end 23:00 → 780.
                distance = (endDate.timeInMillis - it.time) / 60000

                requireView().findViewById<TextView>(R.id.startTime).text = deviceActivity.getTime(TimeKit.getHourOfDay(calendar), TimeKit.getMinute(calendar))
            }
        }

        requireView().findViewById<View>(R.id.endLayout).setOnClickListener {

            val calendar = Calendar.getInstance()

            val endDate = Calendar.getInstance()

            TimeKit.setHourOfDay(calendar, deviceActivity.getHourByTime(requireView().findViewById<TextView>(R.id.startTime).text.toString()))
            TimeKit.setMinute(calendar, deviceActivity.getMinuteByTime(requireView().findViewById<TextView>(R.id.startTime).text.toString()))

            TimeKit.setHourOfDay(endDate, deviceActivity.getHourByTime(requireView().findViewById<TextView>(R.id.endTime).text.toString()))
            TimeKit.setMinute(endDate, deviceActivity.getMinuteByTime(requireView().findViewById<TextView>(R.id.endTime).text.toString()))

            val  min = requireView().findViewById<TextView>(R.id.minute).text.toString().toInt() * 60 * 1000

            // Mirror of the start picker. The end must be at least one interval after the start
            // and, with the noon break on, not before the noon end.
            TimePickerDialog.show(parentFragmentManager, endDate) {

                if (it.time < calendar.timeInMillis + min) {
                    ToastKit.show(R.string.start_or_end_time_not_correct)
                    return@show
                }

                if (it.time < deviceActivity.getTimeInMillis(requireView().findViewById<TextView>(R.id.noonEndTime).text.toString()) && requireView().findViewById<SwitchMaterial>(R.id.noonTimeToggle).isChecked ) {
                    ToastKit.show(R.string.noon_or_end_time_error)
                    return@show
                }

                endDate.timeInMillis = it.time

                // distance uses the picked end and the start label's time. Example: 09:00 to 12:00
                // → 180 minutes.
                distance = (endDate.timeInMillis - calendar.timeInMillis) / 60000

                requireView().findViewById<TextView>(R.id.endTime).text = deviceActivity.getTime(TimeKit.getHourOfDay(endDate), TimeKit.getMinute(endDate))
            }
        }

        requireView().findViewById<View>(R.id.noonStartLayout).setOnClickListener {

            val calendar = Calendar.getInstance()

            val endDate = Calendar.getInstance()

            TimeKit.setHourOfDay(calendar, deviceActivity.getHourByTime(requireView().findViewById<TextView>(R.id.noonStartTime).text.toString()))
            TimeKit.setMinute(calendar, deviceActivity.getMinuteByTime(requireView().findViewById<TextView>(R.id.noonStartTime).text.toString()))

            TimeKit.setHourOfDay(endDate, deviceActivity.getHourByTime(requireView().findViewById<TextView>(R.id.noonEndTime).text.toString()))
            TimeKit.setMinute(endDate, deviceActivity.getMinuteByTime(requireView().findViewById<TextView>(R.id.noonEndTime).text.toString()))

            // Noon start must not be after the noon end or before the window start. No interval
            // margin applies here. The noon-toggle gate comes from updateUI disabling this row.
            TimePickerDialog.show(parentFragmentManager, calendar) {

                if (it.time > endDate.timeInMillis ) {
                    ToastKit.show(R.string.start_or_end_time_error)
                    return@show
                }
                if (it.time < deviceActivity.getTimeInMillis(requireView().findViewById<TextView>(R.id.startTime).text.toString())) {
                    ToastKit.show(R.string.noon_or_start_time_error)
                    return@show
                }

                calendar.timeInMillis = it.time

                requireView().findViewById<TextView>(R.id.noonStartTime).text = deviceActivity.getTime(TimeKit.getHourOfDay(calendar), TimeKit.getMinute(calendar))

            }

        }

        requireView().findViewById<View>(R.id.noonEndLayout).setOnClickListener {

            val calendar = Calendar.getInstance()

            val endDate = Calendar.getInstance()

            TimeKit.setHourOfDay(calendar, deviceActivity.getHourByTime(requireView().findViewById<TextView>(R.id.noonStartTime).text.toString()))
            TimeKit.setMinute(calendar, deviceActivity.getMinuteByTime(requireView().findViewById<TextView>(R.id.noonStartTime).text.toString()))

            TimeKit.setHourOfDay(endDate, deviceActivity.getHourByTime(requireView().findViewById<TextView>(R.id.noonEndTime).text.toString()))
            TimeKit.setMinute(endDate, deviceActivity.getMinuteByTime(requireView().findViewById<TextView>(R.id.noonEndTime).text.toString()))


            // Noon end must not be before the noon start or after the window end. A noon break
            // equal to its start is allowed.
            TimePickerDialog.show(parentFragmentManager, endDate) {

               if (it.time < calendar.timeInMillis ) {
                ToastKit.show(R.string.start_or_end_time_error)
                    return@show
                }
                if (it.time > deviceActivity.getTimeInMillis(requireView().findViewById<TextView>(R.id.endTime).text.toString())) {
                    ToastKit.show(R.string.noon_or_end_time_error)
                    return@show
                }

                endDate.timeInMillis = it.time

                requireView().findViewById<TextView>(R.id.noonEndTime).text = deviceActivity.getTime(TimeKit.getHourOfDay(endDate), TimeKit.getMinute(endDate))
            }

        }

        // A value longer than the window is refused with a toast. The minute label keeps the last
        // accepted value, and save sends that value. Example: distance 30, ruler at 45 → label
        // stays as before.
        requireView().findViewById<RulerView>(R.id.intervalRulerView).setOnValueChangedListener {

            if (it.toLong() > distance) {
                ToastKit.show(R.string.interval_too_long)
                return@setOnValueChangedListener
            }
            requireView().findViewById<TextView>(R.id.minute).text = it.toInt().toString()
        }

        requireView().findViewById<RulerView>(R.id.intervalRulerView).setOnTouchListener { v, event ->
            when(v) {
                requireView().findViewById<RulerView>(R.id.intervalRulerView) ->
                    if (requireView().findViewById<RulerView>(R.id.intervalRulerView).isEnabled) {
                        when(event?.action) {
                            MotionEvent.ACTION_DOWN ->
                                // 当我们点击的时候，按下，通知父层不要拦截我们的事件，
                                v.parent.requestDisallowInterceptTouchEvent(true)

                            MotionEvent.ACTION_UP ->
                                // 如果抬起，则，让父层处理自己的事件
                                v.parent.requestDisallowInterceptTouchEvent(false)
                        }
                    }
            }
            // Returning false leaves the event unconsumed, so the ruler's own touch handling still
            // runs after the parent-interception request.
            v.performClick()
            return@setOnTouchListener false
        }

        // Reads every value back from the labels and switches, not from the pickers. This saves
        // exactly what the screen shows. The values are then assigned to the MMKV-backed fields,
        // which initialize reads on the next visit.
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {

            functionOnOff = requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked
            startHour = deviceActivity.getHourByTime(requireView().findViewById<TextView>(R.id.startTime).text.toString())
            startMinute = deviceActivity.getMinuteByTime(requireView().findViewById<TextView>(R.id.startTime).text.toString())
            endHour = deviceActivity.getHourByTime(requireView().findViewById<TextView>(R.id.endTime).text.toString())
            endMinute = deviceActivity.getMinuteByTime(requireView().findViewById<TextView>(R.id.endTime).text.toString())
            noonTimeOnOff = requireView().findViewById<SwitchMaterial>(R.id.noonTimeToggle).isChecked
            noonStartHour = deviceActivity.getHourByTime(requireView().findViewById<TextView>(R.id.noonStartTime).text.toString())
            noonStartMinute = deviceActivity.getMinuteByTime(requireView().findViewById<TextView>(R.id.noonStartTime).text.toString())
            noonStopHour = deviceActivity.getHourByTime(requireView().findViewById<TextView>(R.id.noonEndTime).text.toString())
            noonStopMinute = deviceActivity.getMinuteByTime(requireView().findViewById<TextView>(R.id.noonEndTime).text.toString())
            interval = requireView().findViewById<TextView>(R.id.minute).text.toString().toInt()

            // The device gets the switch, the window, the noon break and the interval. The flags go
            // through their setters.
            val config = TGSedentaryConfig()
            config.setOnOff(functionOnOff)
            config.startHour = startHour
            config.startMinute = startMinute
            config.stopHour = endHour
            config.stopMinute = endMinute
            config.noontimeStartHour = noonStartHour
            config.noontimeStartMinute = noonStartMinute
            config.noontimeStopHour = noonStopHour
            config.noontimeStopMinute = noonStopMinute
            config.interval = interval
            config.setNoontimeOnOff(noonTimeOnOff)
            // The config built from the just-saved fields goes to the BLE service. The success
            // toast and pop follow without waiting for any device reply.
            SSeriesBleService.configLongSeat(config)

            ToastKit.show(R.string.save_successful)

            pop()

        }
    }

    /**
     * Derives every enabled flag and alpha from the two switches. Rows that are off are dimmed to
     * half opacity. Turning the main switch off also disables the noon toggle itself, while
     * keeping its checked state.
     */
    private fun updateUI() {

        requireView().findViewById<LinearLayout>(R.id.noonTimeLayout).isEnabled = requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked
        requireView().findViewById<SwitchMaterial>(R.id.noonTimeToggle).isEnabled = requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked
        requireView().findViewById<LinearLayout>(R.id.noonTimeLayout).alpha = if (requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked) 1.0f else 0.5f

        requireView().findViewById<LinearLayout>(R.id.startLayout).isEnabled = requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked
        requireView().findViewById<LinearLayout>(R.id.startLayout).alpha = if (requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked) 1.0f else 0.5f
        // End time, interval label and ruler copy the start row's state, so all of them follow the
        // main switch alone.
        requireView().findViewById<LinearLayout>(R.id.endLayout).isEnabled = requireView().findViewById<LinearLayout>(R.id.startLayout).isEnabled
        requireView().findViewById<LinearLayout>(R.id.endLayout).alpha = requireView().findViewById<LinearLayout>(R.id.startLayout).alpha

        requireView().findViewById<TextView>(R.id.minute).alpha = requireView().findViewById<LinearLayout>(R.id.startLayout).alpha
        requireView().findViewById<RulerView>(R.id.intervalRulerView).isEnabled = requireView().findViewById<LinearLayout>(R.id.startLayout).isEnabled
        requireView().findViewById<RulerView>(R.id.intervalRulerView).alpha = requireView().findViewById<LinearLayout>(R.id.startLayout).alpha

        // Noon rows are active only when both switches are on. With the main switch off they stay
        // dimmed whatever the noon switch says.
        requireView().findViewById<LinearLayout>(R.id.noonStartLayout).isEnabled = requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked && requireView().findViewById<SwitchMaterial>(R.id.noonTimeToggle).isChecked
        requireView().findViewById<LinearLayout>(R.id.noonStartLayout).alpha = if (requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked) if (requireView().findViewById<SwitchMaterial>(R.id.noonTimeToggle).isChecked) 1.0f else 0.5f else 0.5f
        requireView().findViewById<LinearLayout>(R.id.noonEndLayout).isEnabled = requireView().findViewById<LinearLayout>(R.id.noonStartLayout).isEnabled
        requireView().findViewById<LinearLayout>(R.id.noonEndLayout).alpha = requireView().findViewById<LinearLayout>(R.id.noonStartLayout).alpha
    }

    /**
     * Layout inflated by CommonFragment. The view IDs looked up above must exist in it.
     */
    override fun setViewLayout(): Int = R.layout.fragment_s_series_long_seat
}
