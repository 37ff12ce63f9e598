/*
 * Shows and edits a device's night-time on/off flag, start/end time window and sensitivity level,
 * then sends them through GSeriesBleService. Data arrives from the liveNightTurnWrist observer,
 * which copies it into nightTurnWristData and renders it with showConfig. The toggle, time pickers
 * and ruler then change that copy in place, and the save button sends it as a
 * NightTurnWristSetting. Every handler is guarded on nightTurnWristData, so taps do nothing until
 * the first emission arrives.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.TimePickerDialog
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.view.RulerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.getHourOfDay
import com.jstudio.jkit.getMinute
import com.jstudio.jkit.setHourOfDay
import com.jstudio.jkit.setMinute
import com.evmero.protocol.model.datas.NightTurnWristeData
import com.evmero.protocol.model.datas.TimeData
import com.evmero.protocol.model.settings.NightTurnWristSetting
import java.util.Calendar

class GSeriesNightTurnWristSettingFragment : CommonFragment() {
    override fun initialize() {
        setAppBarTitle(R.string.raise_wrist_to_turn_on)
    }

    /**
     * Local editable copy shared by all handlers; null until liveNightTurnWrist first emits.
     */
    private var nightTurnWristData: NightTurnWristeData? = null

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton)
            .setOnClickListener { supportActivity.onBackPressed() }
        // The switch has already flipped when the click fires, so isChecked is the new state.
        // Disabled rows are dimmed to alpha 0.5. The times are not redrawn here, since they do not
        // change.
        requireView().findViewById<View>(R.id.functionToggle).setOnClickListener {
            nightTurnWristData?.run {
                if (requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked) {
                    requireView().findViewById<LinearLayout>(R.id.startLayout)
                        .apply { isEnabled = true;alpha = 1f }
                    requireView().findViewById<LinearLayout>(R.id.endLayout)
                        .apply { isEnabled = true;alpha = 1f }
                    requireView().findViewById<RulerView>(R.id.sensitivityRulerView).isEnabled = true
                    requireView().findViewById<LinearLayout>(R.id.sensitivityLayout).alpha = 1f
                    isNightTureWirsteStatusOpen = true
                } else {
                    requireView().findViewById<LinearLayout>(R.id.startLayout)
                        .apply { isEnabled = false;alpha = 0.5f }
                    requireView().findViewById<LinearLayout>(R.id.endLayout)
                        .apply { isEnabled = false;alpha = 0.5f }
                    requireView().findViewById<RulerView>(R.id.sensitivityRulerView).isEnabled = false
                    requireView().findViewById<LinearLayout>(R.id.sensitivityLayout).alpha = 0.5f
                    isNightTureWirsteStatusOpen = false
                }
            }
        }
        requireView().findViewById<View>(R.id.startLayout).setOnClickListener {
            nightTurnWristData?.run {
                // The calendar keeps today's date and only its hour and minute are replaced, so
                // the picker opens at the stored start time.
                val startCalendar = Calendar.getInstance()
                startCalendar.setHourOfDay(startTime.hour)
                startCalendar.setMinute(startTime.minute)
                TimePickerDialog.show(
                    parentFragmentManager,
                    startCalendar
                ) { start ->
                    startCalendar.timeInMillis = start.time
                    // start must not be later than end, compared in minutes of the day
                    if (startCalendar.getHourOfDay() * 60 + startCalendar.getMinute() >
                        endTime.hour * 60 + endTime.minute
                    ) {
                        // Example: picking 22:30 (1350) while end is 07:00 (420) lands here, and
                        // return@show leaves startTime untouched. Equal times pass, and a window
                        // crossing midnight cannot be entered.
                        ToastKit.show(R.string.start_or_end_time_not_correct)
                        return@show
                    }
                    // Reached only when start is at or before end, for example 21:15 (1275)
                    // against 23:00 (1380). The new time is written into the shared copy and the
                    // screen is redrawn.
                    startTime.hour = startCalendar.getHourOfDay()
                    startTime.minute = startCalendar.getMinute()
                    showConfig(this)
                }
            }
        }
        requireView().findViewById<View>(R.id.endLayout).setOnClickListener {
            nightTurnWristData?.run {
                val endCalendar = Calendar.getInstance()
                endCalendar.setHourOfDay(endTime.hour)
                endCalendar.setMinute(endTime.minute)
                TimePickerDialog.show(parentFragmentManager, endCalendar) {
                    // Only the hour and minute of the picked time matter, because the check
                    // compares minutes of the day.
                    endCalendar.timeInMillis = it.time
                    // end must not be earlier than start, compared in minutes of the day
                    if (endCalendar.getHourOfDay() * 60 + endCalendar.getMinute() <
                        startTime.hour * 60 + startTime.minute
                    ) {
                        // Example: end 06:00 (360) against start 22:00 (1320) is rejected, and
                        // endTime stays as it was.
                        ToastKit.show(R.string.start_or_end_time_not_correct)
                        return@show
                    }
                    endTime.hour = endCalendar.getHourOfDay()
                    endTime.minute = endCalendar.getMinute()
                    showConfig(this)
                }
            }
        }
        requireView().findViewById<RulerView>(R.id.sensitivityRulerView)
            .setOnValueChangedListener { value ->
                nightTurnWristData?.run {
                    // The ruler's float is truncated by toInt. Only the level label is updated;
                    // showConfig is not called.
                    level = value.toInt()
                    requireView().findViewById<TextView>(R.id.levelText).text = level.toString()
                }
            }
        // Each emission rebuilds nightTurnWristData from scratch, so unsaved edits made on this
        // screen are replaced.
        GSeriesBleService.liveNightTurnWrist.observe(this) {
            // New TimeData objects are built for start and end, so the pickers' edits to hour and
            // minute change these objects and not the emitted value's.
            nightTurnWristData = NightTurnWristeData().also { data ->
                data.defaultLevel = it.defaultLevel
                data.level = it.level
                data.startTime = it.startTime.run { TimeData(year, month, day, hour, minute, second) }
                data.endTime = it.endTime.run { TimeData(year, month, day, hour, minute, second) }
                data.isNightTureWirsteStatusOpen = it.isNightTureWirsteStatusOpen
                data.isSupportCustomSettingTime = it.isSupportCustomSettingTime
            }
            // The ruler range widens to contain the stored level. Level 5 gives 1..9, level 12
            // gives 1..12, and level 0 gives 0..9.
            val min = minOf(1f, nightTurnWristData!!.level.toFloat())
            val max = maxOf(nightTurnWristData!!.level.toFloat(), 9f)
            requireView().findViewById<RulerView>(R.id.sensitivityRulerView)
                .setValue(min, max, nightTurnWristData!!.level.toFloat(), 1f, 1)
            showConfig(nightTurnWristData!!)
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            nightTurnWristData?.run {
                LogKit.d(this@GSeriesNightTurnWristSettingFragment.javaClass.simpleName, toString())
                // Sends only the on flag, the two times and the level; defaultLevel and
                // isSupportCustomSettingTime are not part of the setting. The success toast and
                // pop() follow straight away, without waiting for any reply in this code.
                GSeriesBleService.configNightTurnWrist(
                    NightTurnWristSetting(
                        isNightTureWirsteStatusOpen,
                        startTime,
                        endTime,
                        level,
                    )
                )
                ToastKit.show(R.string.save_successful)
                pop()
            }
        }
    }

    /**
     * Redraws every control from data. It runs after each emission and after each accepted time
     * pick. The enable and alpha rules match the toggle handler, and this version also sets the
     * enabled state of sensitivityLayout.
     */
    fun showConfig(data: NightTurnWristeData) {
        if (data.isNightTureWirsteStatusOpen) {
            requireView().findViewById<LinearLayout>(R.id.startLayout)
                .apply { isEnabled = true;alpha = 1f }
            requireView().findViewById<LinearLayout>(R.id.endLayout)
                .apply { isEnabled = true;alpha = 1f }
            requireView().findViewById<LinearLayout>(R.id.sensitivityLayout).isEnabled = true
            requireView().findViewById<RulerView>(R.id.sensitivityRulerView).isEnabled = true
            requireView().findViewById<LinearLayout>(R.id.sensitivityLayout).alpha = 1f
        } else {
            requireView().findViewById<LinearLayout>(R.id.startLayout)
                .apply { isEnabled = false;alpha = 0.5f }
            requireView().findViewById<LinearLayout>(R.id.endLayout)
                .apply { isEnabled = false;alpha = 0.5f }
            requireView().findViewById<LinearLayout>(R.id.sensitivityLayout).isEnabled = false
            requireView().findViewById<RulerView>(R.id.sensitivityRulerView).isEnabled = false
            requireView().findViewById<LinearLayout>(R.id.sensitivityLayout).alpha = 0.5f
        }
        // Assigning isChecked in code does not fire the click listener, so this does not re-enter
        // the toggle handler.
        requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked =
            data.isNightTureWirsteStatusOpen
        val hourStart = data.startTime.hour
        val minuteStart = data.startTime.minute
        val hourEnd = data.endTime.hour
        val minuteEnd = data.endTime.minute
        val sensitivity = data.level
        // Pads single digits by hand: hour 7 and minute 5 show as "07:05", while 13:45 is left as
        // it is.
        requireView().findViewById<TextView>(R.id.startTime).text = "${
            if (hourStart < 10) {
                "0$hourStart"
            } else {
                hourStart
            }
        }:${
            if (minuteStart < 10) {
                "0$minuteStart"
            } else {
                minuteStart
            }
        }"
        requireView().findViewById<TextView>(R.id.endTime).text = "${
            if (hourEnd < 10) {
                "0$hourEnd"
            } else {
                hourEnd
            }
        }:${
            if (minuteEnd < 10) {
                "0$minuteEnd"
            } else {
                minuteEnd
            }
        }"
        // The recommended level is appended straight after the resource text, with no separator
        // added here.
        requireView().findViewById<TextView>(R.id.recommendText).text =
            "${forString(R.string.recommend_lev_is)}${data.defaultLevel}"
        requireView().findViewById<TextView>(R.id.levelText).text = sensitivity.toString()
    }

    override fun setViewLayout() = R.layout.fragment_g_series_night_turn_wrist
}
