/*
 * Shows a screen for setting a device's scheduled power-on and power-off times and sends them to
 * the device. doExtra fills the toggle and both time labels, either from the cached
 * comma-separated setting or from fixed defaults. Each time label opens a picker, and the picker's
 * result is written back to that label. On save, the label texts are what gets sent, not the
 * calendars. A successful save closes the fragment with an OK result.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.TimePickerDialog
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit
import java.util.Calendar

class FSeriesPowerTimerFragment : CommonFragment() {

    /**
     * The two calendars hold the times shown to the pickers. Only the default branch of doExtra
     * and the pickers' callbacks change them.
     */
    val startUpCal = Calendar.getInstance()
    val shutDownCal = Calendar.getInstance()

    override fun initialize() {
        setAppBarTitle(R.string.timing_power)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        requireView().findViewById<View>(R.id.startUpTime).setOnClickListener {
            TimePickerDialog.show(parentFragmentManager, startUpCal) {
                // The calendar is updated first, so reopening the picker starts at the last chosen
                // time.
                startUpCal.timeInMillis = it.time
                requireView().findViewById<TextView>(R.id.startUpTime).text =
                    TimeKit.toPatternString(startUpCal, "HH:mm")
            }
        }
        requireView().findViewById<View>(R.id.shutDownTime).setOnClickListener {
            TimePickerDialog.show(parentFragmentManager, shutDownCal) {
                shutDownCal.timeInMillis = it.time
                requireView().findViewById<TextView>(R.id.shutDownTime).text =
                    TimeKit.toPatternString(shutDownCal, "HH:mm")
            }
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            // The device expects the toggle state as 1 for on and 0 for off.
            val isEnable =
                if (requireView().findViewById<SwitchMaterial>(R.id.timingPowerToggle).isChecked) 1 else 0
            val bootTime =
                requireView().findViewById<TextView>(R.id.startUpTime).text?.toString()
            val shutDownTime =
                requireView().findViewById<TextView>(R.id.shutDownTime).text?.toString()
            // A label can be blank when a stored entry has an empty part (for example "1,,21:00").
            // Saving is blocked until both times are set.
            if (bootTime.isNullOrEmpty() || shutDownTime.isNullOrEmpty()) {
                ToastKit.show(R.string.startup_and_shutdown_required)
                return@setOnClickListener
            }
            commitPowerOption(
                isEnable,
                bootTime,
                shutDownTime
            )
        }
    }

    override fun doExtra() {
        val info = DeviceConfigMMKV.fSettings
        // The stored value is read as "flag,start,end". For example, "1,06:30,22:00" splits into
        // three parts: the toggle turns on and the labels show 06:30 and 22:00.
        val split = info?.bootoff?.split(",")
        // With no stored settings, or any part count other than three, the toggle is off and the
        // times default to 06:00 and 21:00.
        if (split == null || split.size != 3) {
            requireView().findViewById<SwitchMaterial>(R.id.timingPowerToggle).isChecked = false
            TimeKit.setHourOfDay(startUpCal, 6)
            TimeKit.setMinute(startUpCal, 0)
            requireView().findViewById<TextView>(R.id.startUpTime).text =
                TimeKit.toPatternString(startUpCal, "HH:mm")

            TimeKit.setHourOfDay(shutDownCal, 21)
            TimeKit.setMinute(shutDownCal, 0)
            requireView().findViewById<TextView>(R.id.shutDownTime).text =
                TimeKit.toPatternString(shutDownCal, "HH:mm")
        } else {
            requireView().findViewById<SwitchMaterial>(R.id.timingPowerToggle).isChecked =
                split[0] == "1"
            // Stored times go straight into the labels. The calendars are not parsed from them, so
            // they keep the time they were created with.
            requireView().findViewById<TextView>(R.id.startUpTime).text = split.getOrNull(1)
            requireView().findViewById<TextView>(R.id.shutDownTime).text = split.getOrNull(2)
        }

    }

    private fun commitPowerOption(isEnable: Int, bootTime: String, shutDownTime: String) {
        // The network call runs inside the lifecycle-bound scope with a progress dialog around it.
        // The toast, the OK result and pop() run only after setAutoBootOff returns.
        rxLifeScope.execute(
            {
                FSeriesNetworkService.setAutoBootOff(isEnable, bootTime, shutDownTime)
                ToastKit.show(R.string.save_successful)
                setFragmentResult(Activity.RESULT_OK, null)
                pop()
            },
            onStart = {
                showProgressDialog(R.string.operating)
            },
            onFinally = {
                dismissProgressDialog()
            }
        )
    }

    override fun setViewLayout(): Int = R.layout.fragment_f_series_power_timer
}
