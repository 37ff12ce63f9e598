/*
 * Shows a training session without a map: it displays the host TrainingActivity's running timer,
 * logs device sport-state changes, and relays stop requests. Both the stop button and a
 * SportModeStopEvent end up in the activity, through a back press or notifyToStop.
 */
package com.zenvolix.bestlink.module.home.sport

import android.view.View
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.bus.Bus
import com.zenvolix.bestlink.event.SportModeStopEvent
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesBleService
import com.zenvolix.bestlink.tools.formatSportDurationToDigital
import com.jstudio.jkit.LogKit
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BasicTrainingFragment : CommonFragment() {
    override fun setViewLayout(): Int {
        return R.layout.fragment_basic_exercise
    }

    override fun initialize() {
        Bus(this)
    }

    override fun bindEvent() {
        (supportActivity as TrainingActivity).liveTimer.observe(this) {
            // Each timer value is formatted for display, and the observer is bound to this
            // fragment's lifecycle.
            requireView().findViewById<TextView>(R.id.timer).text = formatSportDurationToDigital(it)
        }
        requireView().findViewById<View>(R.id.stopSportButton).setOnClickListener {
            supportActivity.onBackPressed()
        }

        GSeriesBleService.liveSportState.observe(this) {
            LogKit.d(javaClass.simpleName, it.toString())
        }

        requireView().findViewById<View>(R.id.toBackStage).setOnClickListener {
            // Sends the whole task to the background without finishing the activity.
            supportActivity.moveTaskToBack(true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStopEvent(event: SportModeStopEvent) {
        (supportActivity as? TrainingActivity)?.run {
            notifyToStop()
        }
    }

}
