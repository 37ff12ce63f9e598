/*
 * Edits a sedentary-reminder setting made of two daily time windows, a reminder interval in
 * minutes and a seven-day repeat mask, then sends it through FSeriesNetworkService.
 * initSedentaryInfo parses a comma-separated string from DeviceConfigMMKV, or a default, into the
 * text views, the ruler and the weekday check boxes, and seeds the repeat bitmask. The click
 * handlers change those views in place; a time pick that leaves a window's start not earlier than
 * its end is undone from tempText. Saving first runs the overlap check, then reads every part back
 * from the views and sends them with a progress dialog shown around the call.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.TimePickerDialog
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.toBinaryIntList
import com.zenvolix.bestlink.view.RulerView
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit

class FSeriesSedentarySettingFragment : CommonFragment() {

    /**
     * Seven-bit weekday mask: the first check box is bit 6 (64) and the last is bit 0 (1), so
     * every day is 127. It must stay in step with the boxes, because saving builds the day string
     * from it whenever everyDay is not checked.
     */
    private var repeat = 0

    override fun initialize() {
        setAppBarTitle(R.string.sedentary_remind_setting)
        initSedentaryInfo()
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }

        //time select
        requireView().findViewById<View>(R.id.startLayout1).setOnClickListener {
            TimePickerDialog.show(parentFragmentManager) {
                // The new text is written before the check because timeRange1Check reads the
                // TextViews themselves; the old text kept here is restored if the check fails.
                tempText = requireView().findViewById<TextView>(R.id.startTime1).text
                requireView().findViewById<TextView>(R.id.startTime1).text =
                    TimeKit.toPatternString(it.time, "HH:mm")
                if (!timeRange1Check())
                    requireView().findViewById<TextView>(R.id.startTime1).text = tempText
            }
        }
        requireView().findViewById<View>(R.id.endLayout1).setOnClickListener {
            TimePickerDialog.show(parentFragmentManager) {
                tempText = requireView().findViewById<TextView>(R.id.endTime1).text
                requireView().findViewById<TextView>(R.id.endTime1).text =
                    TimeKit.toPatternString(it.time, "HH:mm")
                if (!timeRange1Check())
                    requireView().findViewById<TextView>(R.id.endTime1).text = tempText
            }
        }
        requireView().findViewById<View>(R.id.startLayout2).setOnClickListener {
            TimePickerDialog.show(parentFragmentManager) {
                tempText = requireView().findViewById<TextView>(R.id.startTime2).text
                requireView().findViewById<TextView>(R.id.startTime2).text =
                    TimeKit.toPatternString(it.time, "HH:mm")
                if (!timeRange2Check())
                    requireView().findViewById<TextView>(R.id.startTime2).text = tempText
            }
        }
        requireView().findViewById<View>(R.id.endLayout2).setOnClickListener {
            TimePickerDialog.show(parentFragmentManager) {
                tempText = requireView().findViewById<TextView>(R.id.endTime2).text
                requireView().findViewById<TextView>(R.id.endTime2).text =
                    TimeKit.toPatternString(it.time, "HH:mm")
                if (!timeRange2Check())
                    requireView().findViewById<TextView>(R.id.endTime2).text = tempText
            }
        }

        //set interval
        requireView().findViewById<RulerView>(R.id.intervalRulerView)
            .setOnValueChangedListener {
                // The minute TextView, not the ruler, is what save reads; the ruler value is
                // truncated to an Int.
                requireView().findViewById<TextView>(R.id.minute).text = it.toInt().toString()
            }

        //repeat
        requireView().findViewById<View>(R.id.everyDay).setOnClickListener {
            if (requireView().findViewById<RadioButton>(R.id.everyDay).isChecked) {
                // Every-day mode sets all seven bits and clears the boxes; save sends "1111111"
                // directly while this button is checked.
                repeat = 0b01111111
                val parent = requireView().findViewById<ViewGroup>(R.id.checkBoxLayout)
                for (i in 0 until parent.childCount) {
                    (parent.getChildAt(i) as CheckBox).isChecked = false
                }
            }
        }

        //weekday check boxes, the first box is the highest bit
        val parentTemp = requireView().findViewById<ViewGroup>(R.id.checkBoxLayout)
        for (i in 0 until parentTemp.childCount) {
            val checkBox = parentTemp.getChildAt(i) as CheckBox
            checkBox.setOnClickListener {
                if (requireView().findViewById<RadioButton>(R.id.everyDay).isChecked) {
                    // Leaving every-day mode resets the mask before the clicked bit is added, so
                    // checking box 2 from every-day gives 1 shl 4 = 16, not 127 + 16.
                    repeat = 0
                    requireView().findViewById<RadioButton>(R.id.everyDay).isChecked = false
                }
                val cha = if (checkBox.isChecked) 1 else -1
                // isChecked has already toggled when the click fires, so checking adds the box's
                // bit and unchecking subtracts it, e.g. unchecking box 0 removes 64.
                repeat += cha shl (6 - i)
            }
        }

        //save
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            if (timeRangeOverLappingCheck())
                rxLifeScope.execute({
                    val repeatStr =
                        if (requireView().findViewById<RadioButton>(R.id.everyDay).isChecked) {
                            "1111111"
                        } else {
                            val temp = repeat.toBinaryIntList()
                            val stringBuilder = StringBuilder()
                            // Left-pads the digit list with zeros up to seven entries, so a short
                            // list still yields one character per weekday box.
                            while (temp.size < 7) {
                                temp.add(0, 0)
                            }
                            temp.forEach {
                                stringBuilder.append(it.toString())
                            }
                            stringBuilder.toString()
                        }
                    val intervalStr =
                        requireView().findViewById<TextView>(R.id.minute).text.toString()
                    val range1Str =
                        requireView().findViewById<TextView>(R.id.startTime1).text.toString() + "-" +
                                requireView().findViewById<TextView>(R.id.endTime1).text.toString()
                    val range2Str =
                        requireView().findViewById<TextView>(R.id.startTime2).text.toString() + "-" +
                                requireView().findViewById<TextView>(R.id.endTime2).text.toString()
                    // The parts are sent in the same "days,interval,start1-end1,start2-end2"
                    // layout that initSedentaryInfo parses; the toast and pop follow this call in
                    // the same block.
                    FSeriesNetworkService.setSedentary(
                        repeatStr, intervalStr, range1Str, range2Str,
                    )
                    ToastKit.show(R.string.save_successful)
                    pop()
                }, null, {
                    showProgressDialog(R.string.operating)
                }, {
                    dismissProgressDialog()
                })
        }
    }

    private fun initSedentaryInfo() {
        val defaultStr = "1111111,30,08:00-12:00,14:00-20:00"
        val sedentaryStr = DeviceConfigMMKV.fSettings?.sedentary
        // The stored value is used only if it has exactly 34 characters and four comma fields,
        // matching the default layout: 7 + 1 + 2 + 1 + 11 + 1 + 11 = 34, so a two-digit interval
        // with HH:mm times; anything else falls back to the default.
        val testStr = if (sedentaryStr == null || sedentaryStr.length != 34 ||
            sedentaryStr.split(",").size != 4) defaultStr else sedentaryStr
        val configList = testStr.split(",")

        val time1List = configList[2].split("-")
        requireView().findViewById<TextView>(R.id.startTime1).text = time1List[0]
        requireView().findViewById<TextView>(R.id.endTime1).text = time1List[1]
        val time2List = configList[3].split("-")
        requireView().findViewById<TextView>(R.id.startTime2).text = time2List[0]
        requireView().findViewById<TextView>(R.id.endTime2).text = time2List[1]

        requireView().findViewById<TextView>(R.id.minute).text = configList[1]
        requireView().findViewById<RulerView>(R.id.intervalRulerView).setValue(10f, 60f,
            configList[1].toFloat(),
            1f, 10)

        // A day string with no "0" means every day: the radio button is checked, the mask is set
        // to 127 and the boxes stay unchecked.
        if (!configList[0].contains("0")) {
            requireView().findViewById<RadioButton>(R.id.everyDay).isChecked = true
            repeat = 127
            return
        }

        // Character i sets check box i and bit 6 - i, e.g. "1010000" gives 64 + 16 = 80; the sum
        // adds onto repeat's current value.
        for (i in configList[0].indices) {
            val checkBox = requireView().findViewById<LinearLayout>(R.id.checkBoxLayout)
                .getChildAt(i) as CheckBox
            checkBox.isChecked = configList[0][i].toString() == "1"
            if (checkBox.isChecked)
                repeat += 1 shl (6 - i)
        }
    }

    /**
     * Shared by all four time pickers, which hold the previous text here so that a rejected choice
     * can be put back.
     */
    private var tempText: CharSequence = ""

    private fun timeRange1Check(): Boolean {
        val start1Int = getTimeInt(requireView().findViewById(R.id.startTime1))
        val end1Int =
            getTimeInt(requireView().findViewById(R.id.endTime1))
        // The comparison is strict, so equal times are rejected and a window cannot cross
        // midnight: 22:00-02:00 gives 1320 < 120, which is false.
        if (start1Int < end1Int) return true
        ToastKit.show(R.string.start_or_end_time_error); return false
    }

    private fun timeRange2Check(): Boolean {
        val start1Int = getTimeInt(requireView().findViewById(R.id.startTime2))
        val end1Int =
            getTimeInt(requireView().findViewById(R.id.endTime2))
        if (start1Int < end1Int) return true
        ToastKit.show(R.string.start_or_end_time_error); return false
    }

    private fun timeRangeOverLappingCheck(): Boolean {
        // Passes when one window ends strictly before the other starts, in either order. The
        // default windows pass since 12:00 (720) < 14:00 (840), while windows that touch, such as
        // 08:00-12:00 and 12:00-20:00, fail.
        var testResult = getTimeInt(requireView().findViewById(R.id.endTime1)) <
                getTimeInt(requireView().findViewById(R.id.startTime2))
        if (testResult) return true

        testResult = getTimeInt(requireView().findViewById(R.id.endTime2)) <
                getTimeInt(requireView().findViewById(R.id.startTime1))
        if (testResult) return true
        ToastKit.show(R.string.long_seat_time_rang_overlapping); return false
    }

    /**
     * Converts "HH:mm" text to minutes since midnight, e.g. "14:30" becomes 14 * 60 + 30 = 870;
     * text without a colon or with non-digits throws.
     */
    private fun getTimeInt(textView: TextView): Int {
        val str = textView.text
        val cut = str.split(":")
        val hour = cut[0].toInt()
        val minute = cut[1].toInt()
        return (hour * 60) + minute
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_f_series_sedentary_setting
    }

}
