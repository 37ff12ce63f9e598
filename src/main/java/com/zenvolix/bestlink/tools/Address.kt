/*
 * Turns two callback-based AMap calls into suspend functions: reverse geocoding of a point, and a
 * single current-location fix. Each call builds its own GeocodeSearch or AMapLocationClient and
 * resumes the waiting coroutine from that object's listener, so callers get the result directly.
 */
package com.zenvolix.bestlink.tools

import android.content.Context
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The coroutine resumes with whatever result the listener delivers; rCode is not checked here, so
 * callers must judge the result themselves.
 */
suspend fun getAddressDesc(context: Context, latLng: LatLonPoint, radius: Float): RegeocodeResult =
    suspendCoroutine {
        val geocodeSearch = GeocodeSearch(context)
        geocodeSearch.setOnGeocodeSearchListener(object : OnGeocodeSearchListener {
            override fun onRegeocodeSearched(result: RegeocodeResult, rCode: Int) {
                it.resume(result)
            }

            // Forward geocoding is never requested here, so this callback does nothing.
            override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {}
        })
        // The listener has to be registered before this asynchronous request starts, so the
        // callback can reach the continuation.
        geocodeSearch.getFromLocationAsyn(RegeocodeQuery(latLng, radius, GeocodeSearch.AMAP))
    }

suspend fun getCurrentLocation(context: Context): AMapLocation = suspendCoroutine {
    // Asks for one fresh fix with the cache off, so the listener is meant to report a single
    // current location rather than a stream.
    val option = AMapLocationClientOption().apply {
        isOnceLocation = true
        isOnceLocationLatest = true
        isLocationCacheEnable = false
    }
    val client = AMapLocationClient(context).apply {
        setLocationListener { location ->
            it.resume(location)
        }
        setLocationOption(option)
    }
    // Starts only after the listener and options are set on the client.
    client.startLocation()
}
