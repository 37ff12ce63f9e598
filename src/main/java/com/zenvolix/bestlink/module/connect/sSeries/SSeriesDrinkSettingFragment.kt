/*
 * A settings screen for a drink reminder: it loads the stored on/off flags, day window, noon break
 * and interval from an MMKV store into the views, and lets the user edit them through time pickers
 * and a ruler. updateUI greys out and disables the controls whenever the main or noon toggle turns
 * them off. Each picker checks the new time against the other visible times before it accepts it,
 * and the pickers keep distance current so the ruler can refuse intervals longer than the window.
 * Saving writes every value back to the store, then sends the same values to the device through
 * SSeriesBleService and closes the screen.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import android.view.MotionEvent
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.TimePickerDialog
import com.zenvolix.bestlink.mmkv.boolean_
import com.zenvolix.bestlink.mmkv.int_
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit
import com.tencent.mmkv.MMKV
import com.talbeto.sdk.bean.TGRemindDrinking
import kotlinx.android.synthetic.main.fragment_s_series_long_seat.*
import java.util.Calendar

@Deprecated(message = "invalid setting")
class SSeriesDrinkSettingFragment : CommonFragment() {


    /**
     * The cast runs on first access, so the fragment must be hosted by
     * SSeriesDeviceSettingsActivity; any other host fails with a ClassCastException when the first
     * formatting or parsing call is made.
     */
    private val settingsActivity by lazy { (supportActivity as SSeriesDeviceSettingsActivity) }

    // Minutes between the start and end time; the interval may not exceed it
    private var distance = 0L

    /**
     * Any screen that opens the store under this ID sees the same saved values, so a change here
     * outlives this fragment.
     */
    private val drinkRemindDataMMKV = MMKV.mmkvWithID("drink_remind_data")

    /**
     * Each property below reads and writes its own key in the store through a delegate, with the
     * value shown as its fallback, so assigning to a property persists that value at once.
     */
    private var functionOnOff: Boolean by drinkRemindDataMMKV.boolean_("function_onOff", false)
    private var startHour: Int by drinkRemindDataMMKV.int_("start_hour", 9)
    private var startMinute: Int by drinkRemindDataMMKV.int_("start_minute", 0)
    private var endHour: Int by drinkRemindDataMMKV.int_("end_hour", 23)
    private var endMinute: Int by drinkRemindDataMMKV.int_("end_minute", 0)
    private var noonTimeOnOff: Boolean by drinkRemindDataMMKV.boolean_("noon_onOff", false)
    private var noonStartHour: Int by drinkRemindDataMMKV.int_("noon_start_hour", 13)
    private var noonStartMinute: Int by drinkRemindDataMMKV.int_("noon_start_minute", 0)
    private var noonStopHour: Int by drinkRemindDataMMKV.int_("noon_stop_hour", 14)
    private var noonStopMinute: Int by drinkRemindDataMMKV.int_("noon_stop_minute", 0)
    private var interval: Int by drinkRemindDataMMKV.int_("interval", 50)


    override fun setViewLayout(): Int = R.layout.fragment_s_series_long_seat

    override fun initialize() {
        setAppBarTitle(R.string.drink_remind)

        // The toggles are set before updateUI runs, because updateUI reads their checked state to
        // decide which rows are enabled.
        functionToggle.isChecked = functionOnOff
        noonTimeToggle.isChecked = noonTimeOnOff

        startTime.text = settingsActivity.getTime(startHour, startMinute)
        endTime.text = settingsActivity.getTime(endHour, endMinute)
        noonStartTime.text = settingsActivity.getTime(noonStartHour, noonStartMinute)
        noonEndTime.text = settingsActivity.getTime(noonStopHour, noonStopMinute)
        minute.text = interval.toString()
        intervalRulerView.setCurrentValue(interval)

        // This uses the stored values, not the view text. With the defaults 9:00 to 23:00 it gives
        // 1380 - 540 = 840 minutes.
        distance =
            (endHour * 60 + endMinute) - (startHour * 60 + startMinute).toLong()
        updateUI()
    }

    private fun updateUI() {

        // Every noon and time control depends on the main toggle; a disabled row is drawn at half
        // opacity.
        noonTimeLayout.setEnabled(functionToggle.isChecked)
        noonTimeToggle.setEnabled(functionToggle.isChecked)
        noonTimeLayout.setAlpha(if (functionToggle.isChecked) 1f else 0.5f)

        startLayout.setEnabled(functionToggle.isChecked)
        startLayout.setAlpha(if (functionToggle.isChecked) 1f else 0.5f)
        endLayout.setEnabled(startLayout.isEnabled)
        endLayout.setAlpha(startLayout.alpha)
        minute.setAlpha(startLayout.alpha)
        intervalRulerView.setEnabled(startLayout.isEnabled)
        intervalRulerView.setAlpha(startLayout.alpha)

        // The noon start and end rows need both toggles checked, so turning off either one locks
        // them.
        noonStartLayout.setEnabled(functionToggle.isChecked && noonTimeToggle.isChecked)
        noonStartLayout.setAlpha(if (functionToggle.isChecked && noonTimeToggle.isChecked) 1f else 0.5f)
        noonEndLayout.setEnabled(noonStartLayout.isEnabled)
        noonEndLayout.setAlpha(noonStartLayout.alpha)
    }

    override fun bindEvent() {
        collapseAppBarLeftButton.setOnClickListener { supportActivity.onBackPressed() }
        // A toggle only changes the UI here; nothing is stored until save is pressed.
        functionToggle.setOnClickListener {
            updateUI()
        }
        noonTimeToggle.setOnClickListener { updateUI() }

        startLayout.setOnClickListener {
            val startCalendar = Calendar.getInstance()
            val endCalendar = Calendar.getInstance()
            TimeKit.setHourOfDay(
                startCalendar,
                settingsActivity.getHourByTime(startTime.text.toString())
            )
            TimeKit.setMinute(
                startCalendar,
                settingsActivity.getMinuteByTime(startTime.text.toString())
            )
            TimeKit.setHourOfDay(
                endCalendar,
                settingsActivity.getHourByTime(endTime.text.toString())
            )
            TimeKit.setMinute(
                endCalendar,
                settingsActivity.getMinuteByTime(endTime.text.toString())
            )
            // The interval is read from the text label rather than the stored field, so an
            // accepted but unsaved ruler value already counts. The default of 50 gives 3,000,000
            // ms.
            val intervalMs = minute.text.toString().toInt() * 60 * 1000

            TimePickerDialog.show(parentFragmentManager, startCalendar) {
                // The start plus one interval must not pass the end. With an end of 23:00 and an
                // interval of 50, picking 22:20 gives 23:10 and is rejected.
                if (it.time + intervalMs > endCalendar.timeInMillis) {
                    ToastKit.show(R.string.start_or_end_time_not_correct)
                    return@show
                }
                // The start must not fall after the noon start, but this is enforced only while
                // the noon break is on.
                if (it.time > settingsActivity.getTimeInMillis(noonStartTime.text.toString())) {
                    if (noonTimeToggle.isChecked) {
                        ToastKit.show(R.string.noon_or_start_time_error)
                        return@show
                    }
                }
                startCalendar.timeInMillis = it.time
                // The window is recomputed in whole minutes from the new start, e.g. 10:00 to
                // 23:00 gives 780, so the ruler check uses the edited range.
                distance = (endCalendar.timeInMillis - it.time) / (60 * 1000)
                startTime.text = settingsActivity.getTime(
                    TimeKit.getHourOfDay(startCalendar),
                    TimeKit.getMinute(startCalendar)
                )
            }
        }
        endLayout.setOnClickListener {
            val startCalendar = Calendar.getInstance()
            val endCalendar = Calendar.getInstance()
            TimeKit.setHourOfDay(
                startCalendar,
                settingsActivity.getHourByTime(startTime.text.toString())
            )
            TimeKit.setMinute(
                startCalendar,
                settingsActivity.getMinuteByTime(startTime.text.toString())
            )
            TimeKit.setHourOfDay(
                endCalendar,
                settingsActivity.getHourByTime(endTime.text.toString())
            )
            TimeKit.setMinute(
                endCalendar,
                settingsActivity.getMinuteByTime(endTime.text.toString())
            )
            val intervalMs = minute.text.toString().toInt() * 60 * 1000
            TimePickerDialog.show(parentFragmentManager, endCalendar) {
                // This mirrors the start check: the end must be at least one interval after the
                // start.
                if (it.time < startCalendar.timeInMillis + intervalMs) {
                    ToastKit.show(R.string.start_or_end_time_not_correct)
                    return@show
                }
                // The end may not come before the noon end while the noon break is on.
                if (it.time < settingsActivity.getTimeInMillis(noonEndTime.text.toString())) {
                    if (noonTimeToggle.isChecked) {
                        ToastKit.show(R.string.noon_or_end_time_error)
                        return@show
                    }
                }
                endCalendar.timeInMillis = it.time
                // As with the start, distance is refreshed in minutes so later ruler moves are
                // checked against the edited window.
                distance = (it.time - startCalendar.timeInMillis) / (60 * 1000)
                endTime.text = settingsActivity.getTime(
                    TimeKit.getHourOfDay(endCalendar),
                    TimeKit.getMinute(endCalendar)
                )
            }
        }
        noonStartLayout.setOnClickListener {
            val startCalendar = Calendar.getInstance()
            val endCalendar = Calendar.getInstance()
            TimeKit.setHourOfDay(
                startCalendar,
                settingsActivity.getHourByTime(noonStartTime.text.toString())
            )
            TimeKit.setMinute(
                startCalendar,
                settingsActivity.getMinuteByTime(noonStartTime.text.toString())
            )
            TimeKit.setHourOfDay(
                endCalendar,
                settingsActivity.getHourByTime(noonEndTime.text.toString())
            )
            TimeKit.setMinute(
                endCalendar,
                settingsActivity.getMinuteByTime(noonEndTime.text.toString())
            )
            TimePickerDialog.show(parentFragmentManager, startCalendar) {
                // The noon start may not come after the noon end. Equal times are allowed, since
                // only a strictly later time is rejected.
                if (it.time > endCalendar.timeInMillis) {
                    ToastKit.show(R.string.start_or_end_time_error)
                    return@show
                }
                // This check against the day start runs without looking at the noon toggle, but
                // the row is only clickable while both toggles are on.
                if (it.time < settingsActivity.getTimeInMillis(startTime.text.toString())) {
                    ToastKit.show(R.string.noon_or_start_time_error)
                    return@show
                }
                startCalendar.timeInMillis = it.time
                noonStartTime.text = settingsActivity.getTime(
                    TimeKit.getHourOfDay(
                        startCalendar
                    ), TimeKit.getMinute(startCalendar)
                )

            }
        }
        noonEndLayout.setOnClickListener {
            val startCalendar = Calendar.getInstance()
            val endCalendar = Calendar.getInstance()

            TimeKit.setHourOfDay(
                startCalendar,
                settingsActivity.getHourByTime(noonStartTime.text.toString())
            )
            TimeKit.setMinute(
                startCalendar,
                settingsActivity.getMinuteByTime(noonStartTime.text.toString())
            )
            TimeKit.setHourOfDay(
                endCalendar,
                settingsActivity.getHourByTime(noonEndTime.text.toString())
            )
            TimeKit.setMinute(
                endCalendar,
                settingsActivity.getMinuteByTime(noonEndTime.text.toString())
            )

            TimePickerDialog.show(parentFragmentManager, endCalendar) {
                // The noon end may not come before the noon start, and it may not pass the day end
                // either.
                if (it.time < startCalendar.timeInMillis) {
                    ToastKit.show(R.string.start_or_end_time_error)
                    return@show
                }
                if (it.time > settingsActivity.getTimeInMillis(endTime.text.toString())) {
                    ToastKit.show(R.string.noon_or_end_time_error)
                    return@show
                }
                endCalendar.timeInMillis = it.time
                noonEndTime.text = settingsActivity.getTime(
                    TimeKit.getHourOfDay(endCalendar), TimeKit.getMinute(endCalendar)
                )
            }
        }
        intervalRulerView.setOnValueChangedListener {
            // A value longer than the window only shows a toast and leaves the minute label
            // unchanged, so save and the pickers keep the last accepted interval.
            if(it.toLong() > distance ){
                ToastKit.show( R.string.interval_too_long)
                return@setOnValueChangedListener
            }
            minute.text = it.toInt().toString()
        }
        // While the ruler is enabled, a touch-down stops the parent view from taking over the drag
        // and a touch-up hands control back, so swiping the ruler does not scroll the page.
        intervalRulerView.setOnTouchListener { v, event ->
            if (v == intervalRulerView) {
                if (intervalRulerView.isEnabled) {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            v.parent.requestDisallowInterceptTouchEvent(true)
                        }
                        MotionEvent.ACTION_UP -> {
                            v.parent.requestDisallowInterceptTouchEvent(false)
                        }
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the ruler's own touch handling still
            // runs after this listener.
            v.performClick()
            false
        }
        saveSetting.setOnClickListener {
            // The stored fields are written first from the current view text; each assignment
            // persists through its delegate.
            functionOnOff = functionToggle.isChecked
            startHour = settingsActivity.getHourByTime(startTime.text.toString())
            startMinute = settingsActivity.getMinuteByTime(startTime.text.toString())
            endHour = settingsActivity.getHourByTime(endTime.text.toString())
            endMinute = settingsActivity.getMinuteByTime(endTime.text.toString())
            noonTimeOnOff = noonTimeToggle.isChecked
            noonStartHour = settingsActivity.getHourByTime(noonStartTime.text.toString())
            noonStartMinute = settingsActivity.getMinuteByTime(noonStartTime.text.toString())
            noonStopHour = settingsActivity.getHourByTime(noonEndTime.text.toString())
            noonStopMinute = settingsActivity.getMinuteByTime(noonEndTime.text.toString())
            interval = minute.text.toString().toInt()

            // The device payload is filled from the properties just assigned, so the device and
            // the store get the same values.
            val drinking = TGRemindDrinking()
            drinking.onOff = functionOnOff
            drinking.startHour = startHour
            drinking.startMinute = startMinute
            drinking.stopHour = endHour
            drinking.stopMinute = endMinute
            drinking.noontimeOnOff = noonTimeOnOff
            drinking.noontimeStartHour = noonStartHour
            drinking.noontimeStartMinute = noonStartMinute
            drinking.noontimeStopHour = noonStopHour
            drinking.noontimeStopMinute = noonStopMinute
            drinking.interval = interval
            SSeriesBleService.configDrinkRemind(drinking)
            ToastKit.show(R.string.save_successful)
            // The screen closes right after the toast. Nothing here waits for or checks the result
            // of configDrinkRemind.
            pop()
        }
    }

}
