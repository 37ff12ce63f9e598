/*
 * Periodically pushes a weather forecast to a connected watch. doWork picks a position: the
 * coordinates kept in AppConfigMMKV if both are positive, otherwise a fresh fix. It then resolves
 * an address for that position and fetches a forecast from the backend. The first day is sent
 * either as a single compact WeatherData2 or as a full WeatherData with hourly slots and a daily
 * list, depending on the watch's weatherStyle. Any failed step returns Result.retry, so
 * WorkManager runs the worker again later. The companion object builds the periodic request.
 */
package com.zenvolix.bestlink.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkerParameters
import com.amap.api.services.core.LatLonPoint
import com.zenvolix.bestlink.entity.GdCast
import com.zenvolix.bestlink.entity.GdForecasts
import com.zenvolix.bestlink.entity.GdWeather
import com.zenvolix.bestlink.mmkv.AppConfigMMKV
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesBleService
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.tools.getAddressDesc
import com.zenvolix.bestlink.tools.getCurrentLocation
import com.jstudio.jkit.dayOfMonth
import com.jstudio.jkit.hourOfDay
import com.jstudio.jkit.minute
import com.jstudio.jkit.month
import com.jstudio.jkit.year
import com.evmero.protocol.model.datas.TimeData
import com.evmero.protocol.model.datas.WeatherData2
import com.evmero.protocol.model.datas.weather.WeatherData
import com.evmero.protocol.model.datas.weather.WeatherEvery3Hour
import com.evmero.protocol.model.datas.weather.WeatherEveryDay
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rxhttp.async
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.param.RxHttp

class GSeriesSyncWeatherWorker(
    private val context: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(context, workerParams) {

    /**
     * Shared by every timeToTimeData call, which overwrites its time each time;
     * buildHourlyWeathers keeps its own instance instead.
     */
    private val calendar = Calendar.getInstance()

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A stored position is used as is; otherwise the current one is located
        val location =
            if (AppConfigMMKV.lat > 0 && AppConfigMMKV.lng > 0) {
                // Null here means the stored coordinates are used below.
                null
            } else {
                getCurrentLocation(context)
            }
        // A fix that reports a nonzero errorCode retries rather than sending weather for a bad
        // position.
        if (location != null && location.errorCode != 0) {
            return@withContext Result.retry()
        }
        val lat = location?.latitude ?: AppConfigMMKV.lat
        val lon = location?.longitude ?: AppConfigMMKV.lng
        // Only the null check matters here: a position with no address within the 1000 radius
        // sends the work to retry.
        val address =
            getAddressDesc(context, LatLonPoint(lat, lon), 1000f) ?: return@withContext Result.retry()
        val params = hashMapOf<String, Any?>()
        params["lat"] = lat
        params["lon"] = lon
        val gdWeather = RxHttp.getEncrypt("/user/device/gdWeather")
            .apply {
                addAll(params)
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }
            .toParser<GdWeather>(object : BodyDataParser<GdWeather>() {})
            .async(this)
            .tryAwait()
        if (gdWeather == null) {
            return@withContext Result.retry()
        }
        // At least two daily casts are required before anything is sent.
        if (gdWeather.forecasts.first().casts.size < 2) {
            return@withContext Result.retry()
        }
        val todayWeather = gdWeather.forecasts.first().casts.first()
        // If the state is null or weatherStyle is not 2, the full WeatherData path below runs
        // instead.
        GSeriesBleService.liveFunctionState.value?.let { state ->
            if (state.weatherStyle == 2) {
                val weatherData2 = WeatherData2(
                    timeToTimeData(todayWeather.date),
                    getToF(todayWeather.daytemp.toDouble()).toInt(),
                    todayWeather.daytemp.toInt(),
                    getWeatherCodeByDesc(todayWeather.dayweather),
                    10,
                    1
                )
                GSeriesBleService.setWeather2(mutableListOf(weatherData2))
                return@withContext Result.success()
            }
        }
        val weatherData = WeatherData(
            1,
            gdWeather.forecasts.first().city,
            1,
            timeToTimeData(todayWeather.date),
            buildHourlyWeathers(todayWeather),
            genWeatherEveryDayGd(gdWeather.forecasts.first())
        )
        GSeriesBleService.setWeather(weatherData)
        return@withContext Result.success()
    }

    private fun buildHourlyWeathers(gdCast: GdCast): List<WeatherEvery3Hour> {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = gdCast.date
        // Eight slots at hours 0, 3, …, 21, each carrying the same day temperature and weather as
        // the whole day.
        return (0 until 8).map {
            WeatherEvery3Hour(
                TimeData(
                    calendar.year,
                    calendar.month + 1,
                    calendar.dayOfMonth,
                    it * 3,
                    0
                ),
                getToF(gdCast.daytemp.toDouble()).toInt(),
                gdCast.daytemp.toInt(),
                10,
                getWeatherCodeByDesc(gdCast.dayweather),
                gdCast.daypower,
                1000.0
            )
        }
    }

    private fun genWeatherEveryDayGd(forecasts: GdForecasts): MutableList<WeatherEveryDay> {
        val weatherEveryDay = mutableListOf<WeatherEveryDay>()
        forecasts.casts.forEach {
            // On equal values both maxTem and minTem take nighttemp. With day 30 and night 22, max
            // is 30 and min 22, sent as 86 and 71 °F, since 71.6 is truncated by toInt.
            val maxTem =
                if (it.daytemp.toInt() > it.nighttemp.toInt()) it.daytemp else it.nighttemp
            val minTem =
                if (it.daytemp.toInt() < it.nighttemp.toInt()) it.daytemp else it.nighttemp
            weatherEveryDay.add(
                WeatherEveryDay(
                    timeToTimeData(it.date),
                    getToF(maxTem.toDouble()).toInt(),
                    getToF(minTem.toDouble()).toInt(),
                    maxTem.toInt(),
                    minTem.toInt(),
                    10,
                    getWeatherCodeByDesc(it.dayweather),
                    getWeatherCodeByDesc(it.nightweather),
                    it.daypower,
                    1000.0
                )
            )
        }
        return weatherEveryDay
    }

    /**
     * The first matching branch wins, so a description holding several keywords takes the
     * earliest. For example, "雨夹雪" hits the 雨 check and returns 18 before 雪 is tested, and "多云转雨"
     * returns 14. Text with no keyword falls back to 2.
     */
    private fun getWeatherCodeByDesc(des: String): Int {
        return if (des.contains("晴") || des.contains("热")) {
            2
        } else if (des.contains("阴") || des.contains("云")) {
            14
        } else if (des.contains("雨")) {
            18
        } else if (des.contains("风")) {
            128
        } else if (des.contains("雪")) {
            80
        } else if (des.contains("雾")) {
            14
        } else if (des.contains("冷")) {
            17
        } else {
            2
        }
    }

    private fun timeToTimeData(time: Long): TimeData {
        calendar.timeInMillis = time
        return TimeData(
            calendar.year,
            calendar.month + 1,
            calendar.dayOfMonth,
            calendar.hourOfDay,
            calendar.minute
        )
    }

    /**
     * For example, 25 °C gives 25 × 1.8 + 32 = 77.0 °F; callers truncate the result with toInt.
     */
    private fun getToF(celsius: Double): Double {
        return celsius * 1.8 + 32
    }

    companion object {

        private val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        const val WORK_NAME = "g_series_unique_work_sync_weather"

        const val G_SERIES_SYNC_WEATHER = "g_series_sync_weather"

        /**
         * The request runs every 20 hours, and only while a network connection is available.
         */
        val sendToWatch = PeriodicWorkRequestBuilder<GSeriesSyncWeatherWorker>(
            20, TimeUnit.HOURS
        )
            .setConstraints(constraints)
            .addTag(G_SERIES_SYNC_WEATHER)
            .build()
    }
}
