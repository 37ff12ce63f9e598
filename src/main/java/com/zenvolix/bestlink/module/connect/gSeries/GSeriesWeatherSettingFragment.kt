/*
 * Runs the weather-forecast settings screen: the switch turns forecasts on or off, and the unit
 * row opens a Celsius/Fahrenheit picker. Both controls pass the full state to
 * GSeriesBleService.setWeatherState, keeping the other value as it is. The view only shows what
 * liveWeatherState publishes, through the observer set up in doExtra. Turning forecasts on also
 * queues a one-time GSeriesSyncWeatherWorker.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import androidx.fragment.app.DialogFragment
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.ListDialog
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.worker.GSeriesSyncWeatherWorker
import com.evmero.protocol.model.enums.EWeatherType
import kotlinx.android.synthetic.main.fragment_g_series_weather_setting.*

class GSeriesWeatherSettingFragment : CommonFragment() {

    override fun setViewLayout(): Int {
        return R.layout.fragment_g_series_weather_setting
    }

    override fun initialize() {
        setAppBarTitle(R.string.set_weather_forecasts)
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { supportActivity.onBackPressedSupport() }

        weatherSwitch.setOnClickListener {
            // The switch has already toggled when this listener runs, so isChecked is the new
            // state to send; the unit the watch has stays.
            GSeriesBleService.setWeatherState(
                1,
                weatherSwitch.isChecked,
                GSeriesBleService.liveWeatherState.value?.weatherType ?: EWeatherType.C
            )
            // The sync worker is queued only when the switch is turned on; turning it off sends
            // the state and queues nothing.
            if (weatherSwitch.isChecked) {
                val request: OneTimeWorkRequest =
                    OneTimeWorkRequest.from(GSeriesSyncWeatherWorker::class.java)
                WorkManager.getInstance(supportActivity).enqueue(request)
            }
        }

        unitLayout.setOnClickListener {
            // The picker's row index picks the unit: 0 sends Celsius and any other index sends
            // Fahrenheit. For example, tapping the second row with the switch on sends (1, true,
            // F).
            val dialog = ListDialog(
                mutableListOf(R.string.celsius, R.string.fahrenheit),
                { which ->
                    GSeriesBleService.setWeatherState(
                        1,
                        weatherSwitch.isChecked,
                        if (which == 0) EWeatherType.C else EWeatherType.F
                    )
                },
                { id -> id.forString() }
            )
            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            dialog.show(parentFragmentManager, javaClass.simpleName)
        }
    }

    override fun doExtra() {
        // The observer is tied to this fragment's lifecycle and overwrites both the switch and the
        // label on each emission, so the screen follows the published state.
        GSeriesBleService.liveWeatherState.observe(this) {
            weatherSwitch.isChecked = it.isOpen
            // Any type other than C is shown as Fahrenheit.
            val unitStr: Int =
                if (it.weatherType == EWeatherType.C) R.string.celsius else R.string.fahrenheit
            unit.setText(unitStr)
        }
    }


}
