/*
 * Edits one alarm chosen from a list passed in the fragment arguments. It sets up hour and minute
 * wheels, then restores the repeat controls from a working copy of the alarm. On save, it writes
 * the time, repeat mode code and day mask into that copy and puts it back into the list. The whole
 * list is then sent through FSeriesNetworkService.setAlarmClock, and on success the fragment
 * returns RESULT_OK and pops. Repeat modes are string codes: "1" once, "2" every day, "3" custom.
 * The click listeners, not a radio group, keep the two radio buttons and the day checkboxes
 * exclusive of each other.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.lifecycle.rxLifeScope
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.FSeriesAlarm
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.showIconToast
import com.contrarywind.view.WheelView
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.ToastKit

class FSeriesAlarmClockDetailFragment : CommonFragment() {

    /**
     * Falls back to index 0 when no position argument is given.
     */
    private val position by lazy { arguments?.getInt("arg1") ?: 0 }

    private val list by lazy { arguments?.getParcelableArrayList<FSeriesAlarm>("arg2") }

    /**
     * Edits go into this separate object, built from the origin of the selected entry; the list
     * entry is replaced only when the user saves.
     */
    private val temp: FSeriesAlarm by lazy { FSeriesAlarm(list?.get(position)?.origin) }

    override fun initialize() {
        setAppBarTitle(R.string.alarm_settings)
        initWheelView()
        // A null or unrecognised mode leaves every control as the layout defines it.
        temp.repeatMode?.let {
            when (it) {
                "1" -> {
                    // Once only
                    requireView().findViewById<RadioButton>(R.id.once).isChecked = true
                    requireView().findViewById<RadioButton>(R.id.everyday).isChecked = false
                    clearCustomOption()
                }
                "2" -> {
                    // Every day
                    requireView().findViewById<RadioButton>(R.id.once).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.everyday).isChecked = true
                    clearCustomOption()
                }
                "3" -> {
                    // Custom
                    requireView().findViewById<RadioButton>(R.id.once).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.everyday).isChecked = false
                    val repeatDate = temp.repeatDate
                    repeatDate?.apply {
                        var i = 0
                        // Each character maps to the checkbox at the same index, and '1' checks
                        // it. For example, "1010000" checks the first and third boxes. This relies
                        // on the string having no more characters than the layout has checkboxes.
                        forEach {
                            (requireView().findViewById<LinearLayout>(R.id.checkBoxLayout)
                                .getChildAt(i++) as CheckBox).isChecked = ("1" == it.toString())
                        }
                    }
                }
                else -> {}
            }
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener { supportActivity.onBackPressed() }
        // Radio-button selections should have only one option selected
        requireView().findViewById<View>(R.id.once).setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.everyday).isChecked = false
            clearCustomOption()
        }
        requireView().findViewById<View>(R.id.everyday).setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.once).isChecked = false
            clearCustomOption()
        }
        val checkBoxLayout = requireView().findViewById<ViewGroup>(R.id.checkBoxLayout)
        // Tapping any day checkbox clears both radios, so getRepeatMode falls through to custom
        // mode "3".
        for (i in 0 until checkBoxLayout.childCount) {
            checkBoxLayout.getChildAt(i).setOnClickListener {
                requireView().findViewById<RadioButton>(R.id.once).isChecked = false
                requireView().findViewById<RadioButton>(R.id.everyday).isChecked = false
            }
        }
        // Save setting button
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            val t = getTime()
            val m = getRepeatMode()
            // Custom mode needs at least one day checked; otherwise a toast is shown and nothing
            // changes. The other modes drop any stored day mask.
            if ("3" == m) {
                val d = getRepeatDate()
                if (!d.contains("1")) {
                    ToastKit.show(R.string.plz_set_repeat_mode)
                    return@setOnClickListener
                } else temp.repeatDate = d
            } else temp.repeatDate = null
            temp.time = t
            temp.repeatMode = m
            // The argument list is changed in place. If it is null, the click ends here without a
            // network call.
            list?.set(position, temp)
            val arr = FSeriesAlarm.toRawStringArray(list ?: return@setOnClickListener)
            LogKit.d(javaClass.simpleName, arr.toString())
            // The last two lambdas show and dismiss the progress dialog around the request. The
            // result is set and the fragment popped only after setAlarmClock returns.
            rxLifeScope.execute({
                FSeriesNetworkService.setAlarmClock(arr)
                showIconToast(R.string.save_successful, R.drawable.ic_done)
                setFragmentResult(Activity.RESULT_OK, null)
                pop()
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }
    }

    private fun clearCustomOption() {
        val child = requireView().findViewById<ViewGroup>(R.id.checkBoxLayout)
        for (i in 0 until child.childCount) {
            (child.getChildAt(i) as CheckBox).isChecked = false
        }
    }

    private fun getTime(): String {
        val hour = requireView().findViewById<WheelView>(R.id.hourPicker).currentItem
        val minute = requireView().findViewById<WheelView>(R.id.minutePicker).currentItem
        // Pads both parts to two digits, so hour 7 and minute 5 give "07:05".
        return "${if (hour < 10) "0${hour}" else hour}:${if (minute < 10) "0${minute}" else minute}"
    }

    /**
     * "once" takes priority over "everyday". With neither checked, "3" is returned even if no day
     * is ticked; the save handler rejects that case.
     */
    private fun getRepeatMode(): String {
        return if (requireView().findViewById<RadioButton>(R.id.once).isChecked) "1" else if (requireView().findViewById<RadioButton>(
                R.id.everyday
            ).isChecked
        ) "2" else "3"
    }

    private fun getRepeatDate(): String {
        return StringBuilder().apply {
            val child = requireView().findViewById<ViewGroup>(R.id.checkBoxLayout)
            for (i in 0 until child.childCount) {
                // Builds one character per checkbox in layout order, so with seven boxes and the
                // first and third checked the result is "1010000".
                append(if ((child.getChildAt(i) as CheckBox).isChecked) "1" else "0")
            }
        }.toString()
    }

    private fun initWheelView() {
        val time = temp.time?.split(":")
        // Missing or unparsable parts default to 12:30, while "8:5" parses to 8 and 5.
        val h = time?.getOrNull(0)?.toIntOrNull() ?: 12
        val m = time?.getOrNull(1)?.toIntOrNull() ?: 30
        with(requireView().findViewById<WheelView>(R.id.hourPicker)) {
            setTextSize(20f)
            setTextColorCenter(supportActivity.forAttrColor(R.attr.colorPrimary))
            setItemsVisibleCount(5)
            setAlphaGradient(true)
            setCyclic(true)
            // The items start at 0, so an item's index equals its hour. That lets currentItem be
            // set from h here and read back as the hour in getTime.
            adapter = ArrayWheelAdapter<Int>((0..23).toMutableList())
            currentItem = h
            requestLayout()
        }
        with(requireView().findViewById<WheelView>(R.id.minutePicker)) {
            setTextSize(20f)
            setTextColorCenter(supportActivity.forAttrColor(R.attr.colorPrimary))
            setItemsVisibleCount(5)
            setAlphaGradient(true)
            setCyclic(true)
            adapter = ArrayWheelAdapter<Int>((0..59).toMutableList())
            currentItem = m
            requestLayout()
        }
    }

    override fun setViewLayout(): Int = R.layout.fragment_alarm_detail

}
