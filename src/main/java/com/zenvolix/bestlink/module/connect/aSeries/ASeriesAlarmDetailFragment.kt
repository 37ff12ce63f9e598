/*
 * Edits one alarm: it reads hour, minute and a repeat bitmask from the arguments, fills two cyclic
 * wheels and the weekday checkboxes, and on save turns the checkboxes back into a mask. A negative
 * hour means a new alarm, so save adds one. Otherwise save modifies the alarm found by the
 * original hour and minute, and a delete button is offered. Save and delete both call
 * ASeriesBleService, set a result of -1 and pop the fragment.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import android.widget.CheckBox
import androidx.core.view.forEach
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.newAlertDialog
import com.zenvolix.bestlink.tools.toBinaryIntList
import com.zenvolix.bestlink.tools.toDecimalInt
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import kotlinx.android.synthetic.main.fragment_alarm_detail.*

class ASeriesAlarmDetailFragment: CommonFragment() {

    // Passed unchanged as the type argument of both add and modify.
    private val cusType = 7
    // Defaults to -1 when missing, which marks a new alarm; otherwise it and minute are the key of
    // the alarm to modify or delete.
    internal val hour: Int by lazy { arguments?.getInt("arg1", -1) ?: -1 }
    internal val minute: Int by lazy { arguments?.getInt("arg2", -1) ?: -1 }
    // Defaults to 255, so a missing mask shows the alarm as every day.
    private val repeat: Int by lazy { arguments?.getInt("arg3", 255) ?: 255 }

    override fun setViewLayout(): Int = R.layout.fragment_alarm_detail

    override fun initialize() {
        setAppBarTitle(R.string.alarm_settings)
        initWheelView()
        initRepeat()

        UIKit.gone(once)

        // The delete button appears only when an existing alarm's time was passed in.
        if (hour >= 0 && minute >= 0) {
            setAppBarOptionButton(R.drawable.ic_delete)
        }
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressedSupport()
        }

        appBarRightButton.setOnClickListener {
            newAlertDialog(R.string.sure_to_del_this_alarm, {
                // Deletes by the original time from the arguments, not by the current wheel
                // values.
                ASeriesBleService.settingDeleteAlarm(hour, minute)
                setFragmentResult(-1, null)
                pop()
            })
        }

        // Every day and the single-day boxes exclude each other: this listener clears all day
        // boxes, and each day box clears every day.
        everyday.setOnClickListener {
            checkBoxLayout.forEach {
                (it as CheckBox).isChecked = false
            }
        }
        checkBoxLayout.forEach {
            it.setOnClickListener { _ ->
                everyday.isChecked = false
            }
        }

        saveSetting.setOnClickListener {
            val r = calRepeat()
            // 128 is the leading bit alone, so every day is off and no weekday is checked.
            if (r == 128) {
                ToastKit.show(R.string.plz_set_repeat_mode)
            } else {
                LogKit.w(javaClass.simpleName, "r = $r")
                if (hour < 0) {
                    ASeriesBleService.settingAddAlarm(cusType, hourPicker.currentItem, minutePicker.currentItem, r, 0)
                } else {
                    // The old hour and minute pick the alarm. The wheel indexes are the new time,
                    // because each wheel's items run from 0 upward.
                    ASeriesBleService.settingModifyAlarm(hour, minute, cusType, hourPicker.currentItem, minutePicker.currentItem, r, 0)
                }
                ToastKit.show(R.string.save_successful)
                setFragmentResult(-1, null)
                pop()
            }
        }
    }

    /**
     * Builds the repeat bits from high to low: a leading 1, then Sunday down to Monday.
     */
    private fun calRepeat(): Int {
        // 255 sets the leading bit and all seven day bits.
        return if (everyday.isChecked) {
            255
        } else {
            val repeat = mutableListOf<Int>()
            repeat.add(1)
            repeat.add(if (sun.isChecked) 1 else 0)
            repeat.add(if (sat.isChecked) 1 else 0)
            repeat.add(if (fri.isChecked) 1 else 0)
            repeat.add(if (thu.isChecked) 1 else 0)
            repeat.add(if (wed.isChecked) 1 else 0)
            repeat.add(if (tue.isChecked) 1 else 0)
            repeat.add(if (mon.isChecked) 1 else 0)
            // For example, Monday and Wednesday give 1,0,0,0,0,1,0,1, which is 133.
            repeat.toDecimalInt()
        }
    }

    private fun initRepeat() {
        // Only a negative argument skips this, since a missing one defaults to 255.
        if (repeat < 0) return
        when (repeat) {
            // 127 has all seven day bits without the leading bit, so it also counts as every day.
            255, 127 -> everyday.isChecked = true
            else -> {
                // The leading bit is set so the list always has 8 entries, also for a switched-off alarm.
                val intList = (repeat or 0x80).toBinaryIntList()
                // Index 0 is the leading bit and is skipped. For example, repeat 5 becomes 0x85,
                // which gives 1,0,0,0,0,1,0,1 and checks Wednesday and Monday.
                intList.forEachIndexed { i, j ->
                    when (i) {
                        1 -> sun.isChecked = j == 1
                        2 -> sat.isChecked = j == 1
                        3 -> fri.isChecked = j == 1
                        4 -> thu.isChecked = j == 1
                        5 -> wed.isChecked = j == 1
                        6 -> tue.isChecked = j == 1
                        7 -> mon.isChecked = j == 1
                    }
                }
            }
        }
    }

    private fun initWheelView() {
        // A new alarm starts the wheels at 12:30.
        val h = if (hour < 0) 12 else hour
        val m = if (minute < 0) 30 else minute
        hourPicker.apply {
            setTextSize(20f)
            setTextColorCenter(forAttrColor(supportActivity, R.attr.colorPrimary))
            setItemsVisibleCount(5)
            setAlphaGradient(true)
            setCyclic(true)
            // The items are 0..23, so currentItem is both the index and the hour.
            adapter = ArrayWheelAdapter((0..23).toMutableList())
            currentItem = h
            requestLayout()
        }
        minutePicker.apply {
            setTextSize(20f)
            setTextColorCenter(forAttrColor(supportActivity, R.attr.colorPrimary))
            setItemsVisibleCount(5)
            setAlphaGradient(true)
            setCyclic(true)
            // The items are 0..59, so currentItem is both the index and the minute.
            adapter = ArrayWheelAdapter((0..59).toMutableList())
            currentItem = m
            requestLayout()
        }
    }
}
