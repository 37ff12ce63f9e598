/*
 * Fetches a weather forecast for one location every 8 hours and pushes today's and tomorrow's
 * temperatures and weather type to a watch through the A-series BLE service. doWork takes
 * coordinates from stored config or a fresh location fix and requires a reverse-geocode result. It
 * then fetches the weather and sends today before tomorrow. Any failed step or thrown exception
 * returns retry, so WorkManager runs the whole sequence again.
 */
package com.zenvolix.bestlink.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkerParameters
import com.amap.api.location.AMapLocation
import com.amap.api.services.core.LatLonPoint
import com.zenvolix.bestlink.entity.GdWeather
import com.zenvolix.bestlink.mmkv.AppConfigMMKV
import com.zenvolix.bestlink.module.connect.aSeries.ASeriesBleService
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.tools.getAddressDesc
import com.zenvolix.bestlink.tools.getCurrentLocation
import com.jstudio.jkit.LogKit
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import rxhttp.async
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.param.RxHttp

class ASeriesSyncWeatherWorker(private val context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {
    companion object {
        /**
         * The job runs only while a network connection exists, because both the geocode and the
         * weather request need it.
         */
        private val constraints = Constraints.Builder().run {
            setRequiredNetworkType(NetworkType.CONNECTED)
        }.build()

        //每8小时执行一次
        val sendToWatch = PeriodicWorkRequestBuilder<ASeriesSyncWeatherWorker>(8, TimeUnit.HOURS)
            .setConstraints(constraints)
            .addTag(ASeriesSyncWeatherWorker.A_SERIES_SYNC_WEATHER)
            .build()


        const val WORK_NAME = "a_series_unique_work_sync_weather"
        const val A_SERIES_SYNC_WEATHER = "a_series_sync_weather"
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // A new location fix is requested unless both stored coordinates are positive.
            val location =
                if (AppConfigMMKV.lat > 0 && AppConfigMMKV.lng > 0) null else getCurrentLocation(
                    context
                )
            // A fix with a non-success error code triggers a retry. When the stored coordinates
            // were used, location is null and this check is skipped.
            if (location != null && location.errorCode != AMapLocation.LOCATION_SUCCESS) {
                return@withContext Result.retry()
            }

            val lat = location?.latitude ?: AppConfigMMKV.lat
            val lng = location?.longitude ?: AppConfigMMKV.lng
            // The returned address is discarded; only a null result matters here, and it causes a
            // retry.
            getAddressDesc(context, LatLonPoint(lat, lng), 1000f) ?: return@withContext Result.retry()

            val params = HashMap<String, Any?>().apply {
                this["lon"] = lng
                this["lat"] = lat
            }

            // 加密请求，响应由服务端解密
            val weather =
                RxHttp.getEncrypt("/user/device/gdWeather").apply {
                    addAll(params)
                    addHeader("decrypt", "1")
                    setDecoderEnabled(true)
                }.toParser(object : BodyDataParser<GdWeather>() {})
                    .async(this)
                    .tryAwait()
                    ?: return@withContext Result.retry()

            // Tomorrow is read from casts[1], so fewer than two casts means retry. If forecasts is
            // empty, first() throws, and the catch turns that into a retry.
            if (weather.forecasts.first().casts.size < 2) return@withContext Result.retry()

            val sendToday = weather.forecasts.first().casts.first()

            // Today's type comes from the current weather description, while tomorrow's comes from
            // its daytime description.
            val sendTodayWeatherType = getWeatherCodeByDesc(weather.nowWea)
            sendToday.apply {
                // For daytemp "28" and nighttemp "19", high is 28, low is 19 and now is 47/2 = 23
                // by integer division. Equal values give nighttemp for both. A non-numeric value
                // makes toInt throw, which ends in a retry.
                val high = if (this.daytemp.toInt() > this.nighttemp.toInt()) this.daytemp else this.nighttemp
                val low = if (this.daytemp.toInt() < this.nighttemp.toInt()) this.daytemp else this.nighttemp
                val now = ((high.toInt() + low.toInt()) / 2).toString()
                val sendFlag = ASeriesBleService.setTodayWeather(
                    low, now, high, sendTodayWeatherType
                )
                // If today's send fails, tomorrow is never sent; the retry sends both again.
                if (!sendFlag) {
                    LogKit.w(javaClass.simpleName, "发送今日天气信息失败")
                    return@withContext Result.retry()
                }
            }

            val sendTomorrow = weather.forecasts.first().casts[1]
            val sendTomorrowWeatherType = getWeatherCodeByDesc(sendTomorrow.dayweather)
            sendTomorrow.apply {
                val high = if (this.daytemp.toInt() > this.nighttemp.toInt()) this.daytemp else this.nighttemp
                val low = if (this.daytemp.toInt() < this.nighttemp.toInt()) this.daytemp else this.nighttemp
                val now = ((high.toInt() + low.toInt()) / 2).toString()
                val sendFlag = ASeriesBleService.setTomorrowWeather(
                    low, now, high, sendTomorrowWeatherType
                )
                if (!sendFlag) {
                    LogKit.w(javaClass.simpleName, "发送每日天气信息失败")
                    return@withContext Result.retry()
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // Every exception, including parse and network errors, becomes a retry rather than a
            // failure.
            return@withContext Result.retry()
        }

        return@withContext Result.success()
    }


    // 根据天气描述映射为手表的天气类型码
    private fun getWeatherCodeByDesc(des: String): Int {
        // Keywords are tested in order and the first match wins. A description containing both 雨
        // and 风 gives 4, because 雨 is checked before 风. A description with no matching keyword
        // gives 0.
        return if (des.contains("晴") || des.contains("热")) return 1
        else if (des.contains("阴") || des.contains("云") || des.contains("冷")) return 2
        else if (des.contains("雨")) return 4
        else if (des.contains("风")) return 3
        else if (des.contains("雪")) return 5
        else if (des.contains("雾")) return 6
        else 0
    }
}
