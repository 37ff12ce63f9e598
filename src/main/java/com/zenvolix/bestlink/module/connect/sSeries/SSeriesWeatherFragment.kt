/*
 * Weather settings screen: each click on the toggle sends a fixed city name and a fixed sample
 * forecast to the watch through SSeriesBleService, using the toggle's checked state as the on/off
 * flag.
 */
package com.zenvolix.bestlink.module.connect.sSeries

import android.view.View
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jstudio.jkit.ToastKit
import com.talbeto.sdk.bean.TGWeather

class SSeriesWeatherFragment : CommonFragment() {
    override fun setViewLayout(): Int = R.layout.fragment_s_series_weather

    override fun initialize() {
        setAppBarTitle(R.string.set_weather_forecasts)
    }

    override fun bindEvent() {
        val backButton = requireView().findViewById<View>(R.id.collapseAppBarLeftButton)
        backButton.setOnClickListener {
            this.supportActivity.onBackPressed()
        }

        val functionToggle = requireView().findViewById<View>(R.id.functionToggle)
        // A switch flips its checked state before its click listener runs, so the isChecked read
        // below is the state just chosen.
        functionToggle.setOnClickListener {
            val future = TGWeather.FutureWeather()
            future.let {
                it.type = 2
                it.maxTemp = 32
                it.minTemp = 22
            }
            val weather = TGWeather()
            weather.let {
                it.currentTemp = 31
                it.humidity = 86
                it.maxTemp = 34
                it.minTemp = 28
                it.pm = 13
                it.type = 1
                it.uv = 7
                // One FutureWeather instance fills all three future slots, so the three forecast
                // days carry identical values.
                it.future1 = future
                it.future2 = future
                it.future3 = future
            }
            SSeriesBleService.setCityName("深圳")
            SSeriesBleService.setWeather(requireView().findViewById<SwitchMaterial>(R.id.functionToggle).isChecked, weather)
            // The toast shows on every click, whether the switch was just turned on or off.
            ToastKit.show("开启成功")
        }
    }
}
