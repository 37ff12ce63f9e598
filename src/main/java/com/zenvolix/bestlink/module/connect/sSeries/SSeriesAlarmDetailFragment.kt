/*
 * Edits one entry of the shared SSeriesAlarmSettingFragment.sSeriesAlarmList, or adds a new one,
 * and hands the whole list to SSeriesBleService.configAlarmClock. An integer argument picks the
 * entry, and -1 means a new alarm. On setup the hour and minute wheels and the Once, Every day and
 * weekday controls are filled from that entry, or from the current time for a new alarm. Click
 * listeners keep the two radio buttons and the day check boxes exclusive of each other. Saving or
 * deleting changes the list, sends it, reports RESULT_OK and pops back.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import androidx.core.view.children
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.forString
import com.contrarywind.view.WheelView
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.UIKit
import com.talbeto.sdk.bean.TGAlarm
import java.util.Calendar

class SSeriesAlarmDetailFragment :CommonFragment() {

    /**
     * Read from the "arg1" argument, falling back to -1 (a new alarm) when there are no arguments;
     * any other value must be a valid index into the shared list, since every list access below
     * uses it directly.
     */
    private val position by lazy { arguments?.getInt("arg1") ?: -1 }

    override fun setViewLayout() = R.layout.fragment_alarm_detail

    override fun initialize() {
        // The wheels are set up first; for an existing alarm they read its stored hour and minute
        // from the same entry.
        initWheelView()
        val list = SSeriesAlarmSettingFragment.sSeriesAlarmList
        if (position != -1){
            // The delete button is shown only when an existing entry is being edited, which is
            // what lets its click handler index the list with position.
            UIKit.visible(requireView().findViewById(R.id.appBarRightButton))
            requireView().findViewById<ImageView>(R.id.appBarRightButton).setImageResource(R.drawable.ic_delete)
            val alarm = list[position]
            val repeat8 = SSeriesAlarmSettingFragment.toBinaryList(alarm.repeat)
            // 255 and 254 both show as Every day, and 0 and 1 both show as Once, so the lowest bit
            // does not change which mode is shown.
            when(alarm.repeat){
                255,254 ->{
                    requireView().findViewById<RadioButton>(R.id.once).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.everyday).isChecked = true
                    clearCustomOption()
                }
                else -> {
                    if (alarm.repeat==0||alarm.repeat==1) {
                        requireView().findViewById<RadioButton>(R.id.once).isChecked = true
                        requireView().findViewById<RadioButton>(R.id.everyday).isChecked = false
                        clearCustomOption()
                    } else {
                        // Index 0 is read as Sunday through index 6 as Monday, the same order
                        // calRepeat uses for bits 7 down to 1.
                        requireView().findViewById<CheckBox>(R.id.sun).isChecked = repeat8[0] == 1
                        requireView().findViewById<CheckBox>(R.id.sat).isChecked = repeat8[1] == 1
                        requireView().findViewById<CheckBox>(R.id.fri).isChecked = repeat8[2] == 1
                        requireView().findViewById<CheckBox>(R.id.thu).isChecked = repeat8[3] == 1
                        requireView().findViewById<CheckBox>(R.id.wed).isChecked = repeat8[4] == 1
                        requireView().findViewById<CheckBox>(R.id.tue).isChecked = repeat8[5] == 1
                        requireView().findViewById<CheckBox>(R.id.mon).isChecked = repeat8[6] == 1
                    }
                }
            }
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener { supportActivity.onBackPressed() }
        // Choosing Once or Every day unchecks the other radio button and clears all day boxes, so
        // calRepeat meets only one mode at a time.
        requireView().findViewById<RadioButton>(R.id.once).setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.everyday).isChecked = false
            clearCustomOption()
        }
        requireView().findViewById<RadioButton>(R.id.everyday).setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.once).isChecked = false
            clearCustomOption()
        }
        // Ticking any day box unchecks both radio buttons, which sends calRepeat into its
        // custom-day branch.
        requireView().findViewById<ViewGroup>(R.id.checkBoxLayout).children.forEach { child->
            child.setOnClickListener {
                requireView().findViewById<RadioButton>(R.id.once).isChecked = false
                requireView().findViewById<RadioButton>(R.id.everyday).isChecked = false
            }
        }
        // Deleting hides the selected entry and sends the whole list.
        requireView().findViewById<View>(R.id.appBarRightButton).setOnClickListener {
            // The entry stays in the list; it is only marked hidden before the full list is sent.
            val alarm = SSeriesAlarmSettingFragment.sSeriesAlarmList[position]
            alarm.isShow = false
            alarm.type = 7
            SSeriesBleService.configAlarmClock(SSeriesAlarmSettingFragment.sSeriesAlarmList)
            setFragmentResult(Activity.RESULT_OK, null)
            pop()
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            val alarm8 = TGAlarm().apply {
                // The wheel adapters hold 0..23 and 0..59, so the selected index is the hour or
                // minute value itself, e.g. index 7 is saved as hour 7.
                hour = requireView().findViewById<WheelView>(R.id.hourPicker).currentItem
                minute = requireView().findViewById<WheelView>(R.id.minutePicker).currentItem
                repeat = calRepeat()
                isShow = true
                type = 7
            }
            // When editing, the new settings replace the entry in its own slot; a new alarm is
            // written to index 9. The whole list is sent.
            if (position != -1){
                val alarm = SSeriesAlarmSettingFragment.sSeriesAlarmList[position]
                alarm.hour = requireView().findViewById<WheelView>(R.id.hourPicker).currentItem
                alarm.minute = requireView().findViewById<WheelView>(R.id.minutePicker).currentItem
                alarm.isShow = false
                alarm.type = 7
            }
            // A new alarm is written at index 9, so the list must already hold at least ten
            // entries.
            SSeriesAlarmSettingFragment.sSeriesAlarmList[if (position != -1) position else 9] = alarm8
            SSeriesBleService.configAlarmClock(SSeriesAlarmSettingFragment.sSeriesAlarmList)
            setFragmentResult(Activity.RESULT_OK, null)
            pop()
        }
    }

    // Custom days map to bits 7 (Sunday) down to 1 (Monday); the lowest bit is always set
    private fun calRepeat(): Int {
        var repeat = 0
        when{
            // Once sends 1 (no day, switched on) and every day sends 255, with all eight bits set.
            requireView().findViewById<RadioButton>(R.id.once).isChecked -> repeat = 1
            requireView().findViewById<RadioButton>(R.id.everyday).isChecked -> repeat = 255
            else -> {
                // Days are recognised by comparing each box's label with the localized day
                // strings, so the labels and string resources must match; a child that is not a
                // CheckBox makes the cast throw.
                requireView().findViewById<ViewGroup>(R.id.checkBoxLayout).children.forEach {
                    if ((it as CheckBox).isChecked) {
                        if (it.text==forString(R.string.sun)) repeat += 1 shl 7
                        if (it.text==forString(R.string.sat)) repeat += 1 shl 6
                        if (it.text==forString(R.string.fri)) repeat += 1 shl 5
                        if (it.text==forString(R.string.thu)) repeat += 1 shl 4
                        if (it.text==forString(R.string.wed)) repeat += 1 shl 3
                        if (it.text==forString(R.string.tue)) repeat += 1 shl 2
                        if (it.text==forString(R.string.mon)) repeat += 1 shl 1
                    }
                }
                // Sets the lowest bit: Monday and Wednesday give 2 + 8 = 10, then 11. With no day
                // ticked the result is 1, the same value Once produces.
                repeat ++
            }
        }
        return repeat
    }

    private fun clearCustomOption(){
        // Clearing also requires every child of checkBoxLayout to be a CheckBox.
        requireView().findViewById<ViewGroup>(R.id.checkBoxLayout).children.forEach {
            (it as CheckBox).isChecked = false
        }
    }

    private fun initWheelView() {
        val cal = Calendar.getInstance()
        // A new alarm starts at the current hour and minute; an existing one starts at its stored
        // time.
        val hourIdx = if (position==-1) {
            TimeKit.getHourOfDay(cal)
        } else {
            SSeriesAlarmSettingFragment.sSeriesAlarmList[position].hour
        }
        val minuteIdx = if (position==-1) {
            TimeKit.getMinute(cal)
        } else {
            SSeriesAlarmSettingFragment.sSeriesAlarmList[position].minute
        }
        requireView().findViewById<WheelView>(R.id.hourPicker).run {
            setTextSize(20f)
            setTextColorCenter(forAttrColor(supportActivity, R.attr.colorPrimary))
            setItemsVisibleCount(5)
            setAlphaGradient(true)
            // A cyclic wheel wraps around, so scrolling past 23 returns to 0.
            setCyclic(true)
            adapter = ArrayWheelAdapter((0..23).toMutableList())
            currentItem = hourIdx
            requestLayout()
        }
        requireView().findViewById<WheelView>(R.id.minutePicker).run {
            setTextSize(20f)
            setTextColorCenter(forAttrColor(supportActivity, R.attr.colorPrimary))
            setItemsVisibleCount(5)
            setAlphaGradient(true)
            setCyclic(true)
            adapter = ArrayWheelAdapter((0..59).toMutableList())
            currentItem = minuteIdx
            requestLayout()
        }
    }
}
