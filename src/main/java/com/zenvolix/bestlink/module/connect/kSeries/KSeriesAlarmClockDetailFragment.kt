/*
 * Edits one alarm taken from a list passed in the fragment arguments, then sends the whole updated
 * list to the device. The `position`, `list` and `temp` values are read lazily from the arguments,
 * and `initialize` fills the hour and minute wheels, radio buttons and checkboxes from `temp`.
 * `bindEvent` keeps the "once" radio, the "everyday" radio and the checkbox row mutually
 * exclusive. Saving reads the widgets back into `temp`, puts it into the list, serializes every
 * alarm and calls `KSeriesNetworkService.setAlarmClock`, returning `RESULT_OK` only after that
 * call finishes.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.core.view.forEachIndexed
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

class KSeriesAlarmClockDetailFragment : CommonFragment() {

    /**
     * Falls back to index 0 when the fragment has no arguments.
     */
    private val position by lazy {
        arguments?.getInt("arg1") ?: 0
    }

    /**
     * When this is null, `temp` is built from a null origin and saving never reaches the network
     * call.
     */
    private val list by lazy {
        arguments?.getParcelableArrayList<FSeriesAlarm>("arg2")
    }

    /**
     * A new `FSeriesAlarm` built from the selected entry's origin; edits stay on this object until
     * save writes it back into `list`.
     */
    private val temp by lazy {
        FSeriesAlarm(list?.get(position)?.origin)
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_alarm_detail
    }

    override fun initialize() {
        setAppBarTitle(R.string.alarm_settings)
        initWheelView()
        //渲染闹钟信息
        temp.repeatMode?.apply {
            when (this) {
                "1" -> {
                    requireView().findViewById<RadioButton>(R.id.once).isChecked = true
                    requireView().findViewById<RadioButton>(R.id.everyday).isChecked = false
                    clearCustomOption()
                }
                "2" -> {
                    requireView().findViewById<RadioButton>(R.id.once).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.everyday).isChecked = true
                    clearCustomOption()
                }
                "3" -> {
                    requireView().findViewById<RadioButton>(R.id.once).isChecked = false
                    requireView().findViewById<RadioButton>(R.id.everyday).isChecked = false
                    // Character i maps to checkbox child i, so "1010000" checks children 0 and 2
                    // and clears the rest.
                    temp.repeatDate?.apply {
                        forEachIndexed { index, char ->
                            (requireView().findViewById<LinearLayout>(R.id.checkBoxLayout).getChildAt(index) as CheckBox).isChecked = "1" == char.toString()
                        }
                    }
                }
            }
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener { supportActivity.onBackPressed() }
        // Clicking one radio clears the other and every checkbox, so only one repeat choice shows
        // at a time.
        requireView().findViewById<View>(R.id.once).setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.everyday).isChecked = false
            clearCustomOption()
        }
        requireView().findViewById<View>(R.id.everyday).setOnClickListener {
            requireView().findViewById<RadioButton>(R.id.once).isChecked = false
            clearCustomOption()
        }
        // Ticking any checkbox clears both radios, which makes `getRepeatMode` return "3".
        requireView().findViewById<ViewGroup>(R.id.checkBoxLayout).forEachIndexed { index, view ->
            view.setOnClickListener {
                requireView().findViewById<RadioButton>(R.id.once).isChecked = false
                requireView().findViewById<RadioButton>(R.id.everyday).isChecked = false
            }
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            val time = getTime()
            val repeatMode = getRepeatMode()
            // A custom repeat needs at least one checked box; "0000000" shows a toast and returns
            // before `temp` is changed.
            if ("3" == repeatMode) {
                val repeatDate = getRepeatDate()
                if (!repeatDate.contains("1")) {
                    ToastKit.show(R.string.plz_set_repeat_mode)
                    return@setOnClickListener
                } else {
                    temp.repeatDate = repeatDate
                }
            } else {
                // "Once" and "everyday" carry no day pattern, so any old one is dropped.
                temp.repeatDate = null
            }
            temp.time = time
            temp.repeatMode = repeatMode
            //拼单数据
            list?.set(position, temp)
            list?.apply {
                val command = FSeriesAlarm.toRawStringArray(this)
                LogKit.d(this@KSeriesAlarmClockDetailFragment.javaClass.simpleName, command.toString())
                // The progress dialog is shown before the request and dismissed after it; the
                // toast, result and `pop` run only once `setAlarmClock` returns.
                rxLifeScope.execute({
                    KSeriesNetworkService.setAlarmClock(command)
                    showIconToast(R.string.save_successful, R.drawable.ic_done)
                    setFragmentResult(Activity.RESULT_OK, null)
                    pop()
                }, null, { showProgressDialog(R.string.operating) }, { dismissProgressDialog() })
            }
        }
    }

    private fun clearCustomOption() {
        requireView().findViewById<ViewGroup>(R.id.checkBoxLayout).forEachIndexed { index, view ->
            (view as CheckBox).isChecked = false
        }
    }

    /**
     * The wheel index equals the value because both adapters start at 0; for example, hour 7 and
     * minute 5 give "07:05".
     */
    private fun getTime(): String {
        val hour = requireView().findViewById<WheelView>(R.id.hourPicker).currentItem
        val minute = requireView().findViewById<WheelView>(R.id.minutePicker).currentItem
        return "${if (hour < 10) "0$hour" else hour.toString()}:${if (minute < 10) "0$minute" else minute.toString()}"
    }

    /**
     * "Once" is checked first, so it wins if both radios are on; with neither checked the mode is
     * "3".
     */
    private fun getRepeatMode(): String {
        return if (requireView().findViewById<RadioButton>(R.id.once).isChecked) "1" else if (requireView().findViewById<RadioButton>(R.id.everyday).isChecked) "2" else "3"
    }

    /**
     * Builds one '1' or '0' per child in layout order, the same order `initialize` uses to decode
     * it.
     */
    private fun getRepeatDate(): String {
        val stringBuilder = StringBuilder()
        requireView().findViewById<ViewGroup>(R.id.checkBoxLayout).forEachIndexed { index, view ->
            stringBuilder.append(if ((view as CheckBox).isChecked) "1" else "0")
        }
        return stringBuilder.toString()
    }

    private fun initWheelView() {
        //渲染闹钟设置时间
        val timeParts = temp.time?.split(":")
        // A missing or unparseable time falls back to 12:30; for example, "7:45" gives 7 and 45,
        // while "abc" gives 12 and 30.
        val hour = timeParts?.getOrNull(0)?.toIntOrNull() ?: 12
        val minute = timeParts?.getOrNull(1)?.toIntOrNull() ?: 30
        requireView().findViewById<WheelView>(R.id.hourPicker).apply {
            setTextSize(20f)
            //设置选中文字颜色
            setTextColorCenter(forAttrColor(supportActivity, R.attr.colorPrimary))
            //设置可见长度
            setItemsVisibleCount(5)
            setAlphaGradient(true)
            // Cyclic wheels wrap around, so scrolling past 23 returns to 0.
            setCyclic(true)
            setAdapter(ArrayWheelAdapter<Int>((0..23).toMutableList()))
            // The parsed hour is used directly as the index into the 0–23 adapter.
            currentItem = hour
            requestLayout()
        }
        requireView().findViewById<WheelView>(R.id.minutePicker).apply {
            setTextSize(20f)
            //设置选中文字颜色
            setTextColorCenter(forAttrColor(supportActivity, R.attr.colorPrimary))
            //设置可见长度
            setItemsVisibleCount(5)
            setAlphaGradient(true)
            setCyclic(true)
            setAdapter(ArrayWheelAdapter<Int>((0..59).toMutableList()))
            // The same index-equals-value mapping applies to the 0–59 minute list.
            currentItem = minute
            requestLayout()
        }
    }

}
