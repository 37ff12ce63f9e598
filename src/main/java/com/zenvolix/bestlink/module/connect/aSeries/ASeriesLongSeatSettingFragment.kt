/*
 * Lets the user edit a device's sedentary-alarm settings: two daily time windows, a reminder
 * interval, a weekday repeat mask and an on/off switch. The fields start from the values stored in
 * DeviceConfigMMKV, initialize copies them into the views, and the listeners set up in bindEvent
 * update them as the user edits. Saving first checks that the two windows do not overlap, then
 * sends everything to ASeriesBleService.settingLongsite. Only if the device accepts it are the
 * values written back to DeviceConfigMMKV and the screen closed, so nothing is stored after a
 * failed send.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.TimePickerDialog
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.alwaysGetGesture
import com.zenvolix.bestlink.tools.toBinaryIntList
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit
import kotlinx.android.synthetic.main.fragment_a_series_long_seat.*

class ASeriesLongSeatSettingFragment : CommonFragment() {

    // Each time field holds an [hour, minute] pair; nothing is written back until a save succeeds.
    private var sTime1 = DeviceConfigMMKV.getASettings().sedentaryAlarmStartTime1
    private var eTime1 = DeviceConfigMMKV.getASettings().sedentaryAlarmEndTime1
    private var sTime2 = DeviceConfigMMKV.getASettings().sedentaryAlarmStartTime2
    private var eTime2 = DeviceConfigMMKV.getASettings().sedentaryAlarmEndTime2
    private var intervalTime = DeviceConfigMMKV.getASettings().sedentaryAlarmIntervalTime
    private var repeat = DeviceConfigMMKV.getASettings().sedentaryRepeat
    private var switchOn = DeviceConfigMMKV.getASettings().sedentarySwitch

    override fun bindEvent() {

        collapseAppBarLeftButton.setOnClickListener {
            supportActivity.onBackPressed()
        }

        switchToggle.setOnCheckedChangeListener { buttonView, isChecked ->
            switchOn = isChecked
        }

        startLayout1.setOnClickListener {
            // The new time is written into the view before the check, because timeRange1Check
            // parses the views rather than the fields; if the check fails, the old text is put
            // back from tempText and the field keeps its old value.
            TimePickerDialog.show(parentFragmentManager) {
                tempText = startTime1.text
                startTime1.text = TimeKit.toPatternString(it.time, "HH:mm")
                if (!timeRange1Check()) {
                    startTime1.text = tempText
                } else {
                    sTime1 = getTimeArray(startTime1)
                }
            }
        }

        endLayout1.setOnClickListener {
            TimePickerDialog.show(parentFragmentManager) {
                tempText = endTime1.text
                endTime1.text = TimeKit.toPatternString(it.time, "HH:mm")
                if (!timeRange1Check()) {
                    endTime1.text = tempText
                } else {
                    eTime1 = getTimeArray(endTime1)
                }
            }
        }

        startLayout2.setOnClickListener {
            TimePickerDialog.show(parentFragmentManager) {
                tempText = startTime2.text
                startTime2.text = TimeKit.toPatternString(it.time, "HH:mm")
                if (!timeRange2Check()) {
                    startTime2.text = tempText
                } else {
                    sTime2 = getTimeArray(startTime2)
                }
            }
        }

        endLayout2.setOnClickListener {
            TimePickerDialog.show(parentFragmentManager) {
                tempText = endTime2.text
                endTime2.text = TimeKit.toPatternString(it.time, "HH:mm")
                if (!timeRange2Check()) {
                    endTime2.text = tempText
                } else {
                    eTime2 = getTimeArray(endTime2)
                }
            }
        }

        // The ruler value is cut to a whole number of minutes, and the label and the field both
        // get that whole number.
        intervalRulerView.setOnValueChangedListener {
            minute.text = it.toInt().toString()
            intervalTime = it.toInt()
        }

        // Checking "every day" sets the mask to 127 (bits 0 to 6 all set) and clears every weekday
        // box; unchecking it changes nothing.
        everyDay.setOnCheckedChangeListener { buttonView, isChecked ->
            if (!isChecked) return@setOnCheckedChangeListener
            repeat = 127
            checkBoxLayout.let {
                for (i in 0 until it.childCount) {
                    (it.getChildAt(i) as CheckBox).isChecked = false
                }
            }
        }

        // Each weekday check box toggles bit i of the repeat mask
        checkBoxLayout.let {
            for (i in 0 until it.childCount) {
                (it.getChildAt(i) as CheckBox).let { checkBox ->
                    checkBox.setOnClickListener {
                        // If "every day" was on, or all days were set and a box is now checked,
                        // the mask restarts at 0 so that box becomes the only chosen day. For
                        // example, from 127, checking box 2 gives 0 + 4 = 4 and clears "every
                        // day". Unchecking the last chosen day leaves 0, which checks "every day",
                        // whose listener then sets the mask to 127.
                        if (everyDay.isChecked || repeat == 127 && checkBox.isChecked) repeat = 0
                        repeat += if (checkBox.isChecked) 1 shl i else -1 shl i
                        everyDay.isChecked = repeat == 0
                    }
                }
            }
        }

        saveSetting.setOnClickListener {
            // Each window was already checked on its own when edited; only the overlap between the
            // two is checked here.
            if (!timeRangeOverLappingCheck()) return@setOnClickListener
            rxLifeScope.execute({
                // Bit 7 carries the on/off switch, the lower bits the weekdays
                val result = ASeriesBleService.settingLongsite(
                    sTime1[0],
                    sTime1[1],
                    eTime1[0],
                    eTime1[1],
                    sTime2[0],
                    sTime2[1],
                    eTime2[0],
                    eTime2[1],
                    intervalTime,
                    if (switchOn) 128 + repeat else repeat
                )
                // On failure the stored settings are left as they were.
                if (!result) {
                    ToastKit.show(R.string.set_sedentary_error)
                    return@execute
                }
                // The mask is stored without bit 7, because the switch has its own stored field.
                DeviceConfigMMKV.getASettings().let {
                    it.sedentaryAlarmStartTime1 = sTime1
                    it.sedentaryAlarmEndTime1 = eTime1
                    it.sedentaryAlarmStartTime2 = sTime2
                    it.sedentaryAlarmEndTime2 = eTime2
                    it.sedentaryAlarmIntervalTime = intervalTime
                    it.sedentaryRepeat = repeat
                    it.sedentarySwitch = switchOn
                    DeviceConfigMMKV.setASettings(it)
                }
                ToastKit.show(R.string.commit_succeeded)
                pop()
            })
        }
    }

    // One buffer is shared by all four time pickers and holds the text to restore if a pick is
    // rejected.
    private var tempText: CharSequence = ""
    // Times are compared as minutes since midnight, so a window must end strictly later on the
    // same day; equal times are rejected.
    fun timeRange1Check(): Boolean {
        return if (getTimeInt(startTime1) >= getTimeInt(endTime1)) {
            ToastKit.show(R.string.start_or_end_time_error)
            false
        } else {
            true
        }
    }

    fun timeRange2Check(): Boolean {
        return if (getTimeInt(startTime2) >= getTimeInt(endTime2)) {
            ToastKit.show(R.string.start_or_end_time_error)
            false
        } else {
            true
        }
    }

    // The windows pass only if one ends strictly before the other starts. For example, 08:00–12:00
    // and 12:00–18:00 fail: 720 < 720 and 1080 < 480 are both false.
    private fun timeRangeOverLappingCheck(): Boolean {
        if (getTimeInt(endTime1) < getTimeInt(startTime2)) return true
        if (getTimeInt(endTime2) < getTimeInt(startTime1)) return true
        ToastKit.show(R.string.long_seat_time_rang_overlapping)
        return false
    }

    override fun setViewLayout() = R.layout.fragment_a_series_long_seat

    override fun initialize() {
        setAppBarTitle(R.string.long_seat_setting)
        startTime1.text = formatTime(sTime1)
        endTime1.text = formatTime(eTime1)
        startTime2.text = formatTime(sTime2)
        endTime2.text = formatTime(eTime2)
        minute.text = intervalTime.toString()
        switchToggle.isChecked = switchOn
        // The ruler covers 30 to 240 minutes with a step of 1, starting at the stored interval.
        intervalRulerView.setValue(30f, 240f, intervalTime, 1f, 10)
        intervalRulerView.alwaysGetGesture()
        // A full mask shows only "every day" checked and returns early, leaving every weekday box
        // unchecked, which matches what the "every day" listener does.
        if (repeat >= 127) {
            everyDay.isChecked = true
            return
        }
        // The bit list is padded at the front to seven entries and read from the end, so entry i
        // is shown on child childCount-1-i.
        val b = repeat.toBinaryIntList()
        while (b.size < 7) {
            b.add(0, 0)
        }
        checkBoxLayout.let {
            for (i in 0 until it.childCount) {
                (it.getChildAt(it.childCount - 1 - i) as CheckBox).isChecked = b[i] == 1
            }
        }

    }

    // An array that does not have exactly two entries gives an empty string; otherwise each part
    // is padded to two digits, so [8, 5] becomes "08:05".
    private fun formatTime(time: IntArray): String {
        if (time.size != 2) return ""
        val h = if (time[0] > 9) time[0].toString() else "0${time[0]}"
        val m = if (time[1] > 9) time[1].toString() else "0${time[1]}"
        return "$h:$m"
    }

    // Reads "HH:mm" text back into an [hour, minute] pair; text without a colon or with
    // non-numeric parts throws.
    private fun getTimeArray(text: TextView): IntArray {
        val arr = text.text.split(":")
        return intArrayOf(arr[0].toInt(), arr[1].toInt())
    }

    // Turns "HH:mm" text into minutes since midnight; for example, "07:30" gives 7 × 60 + 30 =
    // 450.
    private fun getTimeInt(text: TextView): Int {
        return text.text.split(":").let {
            it[0].toInt() * 60 + it[1].toInt()
        }
    }
}
