/*
 * Lets the user pick the device's screen-on timeout on a ruler and sends the chosen value to the
 * device. The device's reported minimum, maximum and current values fill the ruler, and the text
 * beside it follows the ruler as it moves. Saving sends the value only when it lies in the
 * reported range, then closes the screen.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.view.View
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.view.RulerView
import com.jstudio.jkit.ToastKit

class GSeriesScreenTimeOutFragment : CommonFragment() {
    /**
     * Fallback bounds for the save check until the first screen setting arrives; each update
     * replaces them.
     */
    var min = 3f
    var max = 30f

    override fun initialize() {
        setAppBarTitle(R.string.screen_on_timeout)
    }

    override fun bindEvent() {
        view!!.findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        // Each emission resets the ruler and the label to the device's current value, which
        // discards an unsaved drag.
        GSeriesBleService.liveScreenSetting.observe(this) {
            min = it.minDuration.toFloat()
            max = it.maxDuration.toFloat()
            val currentDuration = it.currentDuration

            view!!.findViewById<RulerView>(R.id.secondsRulerView).setValue(min, max, currentDuration, 1f, 5)
            view!!.findViewById<TextView>(R.id.second).text = currentDuration.toString()
        }

        view!!.findViewById<RulerView>(R.id.secondsRulerView).setOnValueChangedListener { value ->
            view!!.findViewById<TextView>(R.id.second).text = value.toInt().toString()
        }

        view!!.findViewById<View>(R.id.saveSetting).setOnClickListener {
            // toInt truncates, so a ruler value of 12.7 is sent as 12.
            val value = view!!.findViewById<RulerView>(R.id.secondsRulerView).currentValue.toInt()
            // With bounds 3 and 30, a value of 31 fails this check, so nothing is sent, no toast
            // appears and the screen stays open.
            if (value.toFloat() in min..max) {
                GSeriesBleService.configScreenTime(value)
                ToastKit.show(R.string.save_successful)
                pop()
            }
        }
    }


    override fun setViewLayout(): Int {
        return R.layout.fragment_screen_time_out_setting
    }
}
