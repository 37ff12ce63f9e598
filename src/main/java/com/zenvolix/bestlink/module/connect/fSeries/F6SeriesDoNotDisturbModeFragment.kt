/*
 * Edits an F6-series do-not-disturb setting and saves it through
 * FSeriesNetworkService.setNoDisturbModeF6 with a progress dialog shown during the call. The two
 * time-picker callbacks update beginCalendar and endCalendar and write "HH:mm" text into the
 * beginTime and endTime labels. On save, the calendars are used only for the begin-before-end
 * check. The request itself sends the label text, the toggle as 1 or 0, and the weekday string
 * from calRepeat.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.TimePickerDialog
import com.zenvolix.bestlink.network.execute
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit
import java.util.Calendar

class F6SeriesDoNotDisturbModeFragment : CommonFragment() {

    /**
     * Each calendar is passed to TimePickerDialog.show and then overwritten with the picked time's
     * millis. Both start at the current instant.
     */
    private val beginCalendar = Calendar.getInstance()
    private val endCalendar = Calendar.getInstance()

    override fun setViewLayout(): Int = R.layout.fragment_f6_series_do_not_disturb

    override fun initialize() {
        setAppBarTitle(R.string.not_disturb_mode_setting)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener { supportActivity.onBackPressedSupport() }
        requireView().findViewById<View>(R.id.beginTimeLayout).setOnClickListener {
            TimePickerDialog.show(parentFragmentManager, beginCalendar) {
                beginCalendar.timeInMillis = it.time
                requireView().findViewById<TextView>(R.id.beginTime).text = TimeKit.toPatternString(beginCalendar.timeInMillis, "HH:mm")
            }
        }
        requireView().findViewById<View>(R.id.endTimeLayout).setOnClickListener {
            TimePickerDialog.show(parentFragmentManager, endCalendar) {
                endCalendar.timeInMillis = it.time
                requireView().findViewById<TextView>(R.id.endTime).text = TimeKit.toPatternString(endCalendar.timeInMillis, "HH:mm")
            }
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            val repeat = calRepeat()
            // Rejects "0000000", so at least one weekday must be ticked.
            if (!repeat.contains("1")) {
                ToastKit.show(R.string.plz_set_repeat_mode)
            } else if (beginCalendar.time >= endCalendar.time) {
                ToastKit.show(R.string.start_or_end_time_error)
            } else {
                // The later lambdas show and dismiss the progress dialog around the block. The
                // toast and pop run only if setNoDisturbModeF6 returns without throwing.
                rxLifeScope.execute({
                    // For example, "08:30" and "12:00" give "08:30-12:00".
                    val timeInterval =
                        requireView().findViewById<TextView>(R.id.beginTime).text.toString() + '-' + requireView().findViewById<TextView>(R.id.endTime).text.toString()
                    val switch =
                        if (requireView().findViewById<SwitchMaterial>(R.id.switchToggle).isChecked) 1 else 0
                    FSeriesNetworkService.setNoDisturbModeF6(timeInterval, switch, repeat)
                    ToastKit.show(R.string.save_successful)
                    pop()
                }, null, {
                    showProgressDialog(R.string.operating)
                }, {
                    dismissProgressDialog()
                })
            }
        }
    }

    /**
     * Builds seven characters, Sunday first, with "1" for each checked box; Monday and Friday
     * checked give "0100010".
     */
    private fun calRepeat(): String {
        return StringBuilder().apply {
            append(if (requireView().findViewById<CheckBox>(R.id.sun).isChecked) "1" else "0")
            append(if (requireView().findViewById<CheckBox>(R.id.mon).isChecked) "1" else "0")
            append(if (requireView().findViewById<CheckBox>(R.id.tue).isChecked) "1" else "0")
            append(if (requireView().findViewById<CheckBox>(R.id.wed).isChecked) "1" else "0")
            append(if (requireView().findViewById<CheckBox>(R.id.thu).isChecked) "1" else "0")
            append(if (requireView().findViewById<CheckBox>(R.id.fri).isChecked) "1" else "0")
            append(if (requireView().findViewById<CheckBox>(R.id.sat).isChecked) "1" else "0")
        }.toString()
    }

}
