// Stands in for AMap's location SDK (com.amap.api.location): a client reports the location a test gave it through
// AMapLocationClient.setTestLocation (a failed fix, errorCode 13, while none is set); a continuous client (not
// onceLocation) also reports each later test location until stopped.
package com.amap.api.location

import android.content.Context
import android.location.Location
import java.util.concurrent.CopyOnWriteArraySet

class AMapLocation(provider: String) : Location(provider) {
    var errorCode = LOCATION_SUCCESS

    companion object {
        const val LOCATION_SUCCESS = 0
    }
}

class AMapLocationClientOption {
    var isOnceLocation = false
    var isOnceLocationLatest = false
    var isLocationCacheEnable = true
}

fun interface AMapLocationListener {
    fun onLocationChanged(location: AMapLocation)
}

class AMapLocationClient(context: Context) {
    private var listener: AMapLocationListener? = null
    private var option = AMapLocationClientOption()

    fun setLocationListener(listener: AMapLocationListener) { this.listener = listener }
    fun setLocationOption(option: AMapLocationClientOption) { this.option = option }

    fun startLocation() {
        if (!option.isOnceLocation) running += this
        listener?.onLocationChanged(currentLocation())
    }

    fun stopLocation() { running -= this }
    fun onDestroy() = stopLocation()

    companion object {
        private const val NO_FIX = 13
        private var testLocation: DoubleArray? = null
        private val running = CopyOnWriteArraySet<AMapLocationClient>()

        private fun currentLocation() = AMapLocation("lbs").apply {
            val at = testLocation
            if (at == null) errorCode = NO_FIX else {
                latitude = at[0]
                longitude = at[1]
            }
        }

        /** Test-facing: the location every client reports from now on; running clients report it at once. */
        @JvmStatic
        fun setTestLocation(latitude: Double, longitude: Double) {
            testLocation = doubleArrayOf(latitude, longitude)
            running.forEach { it.listener?.onLocationChanged(currentLocation()) }
        }

        /** Test-facing: back to no fix. */
        @JvmStatic
        fun clearTestLocation() { testLocation = null }
    }
}
