// Stands in for AMap search's reverse geocoder (com.amap.api.services.geocoder): answers at once with the address a
// test registered (GeocodeSearch.registerTestAddress) nearest the queried point within the query radius, or with no
// address.
package com.amap.api.services.geocoder

import android.content.Context
import com.amap.api.services.core.LatLonPoint
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class GeocodeSearch(context: Context) {
    interface OnGeocodeSearchListener {
        fun onRegeocodeSearched(result: RegeocodeResult, rCode: Int)
        fun onGeocodeSearched(result: GeocodeResult?, rCode: Int)
    }

    private var listener: OnGeocodeSearchListener? = null

    fun setOnGeocodeSearchListener(listener: OnGeocodeSearchListener?) { this.listener = listener }

    fun getFromLocationAsyn(query: RegeocodeQuery) {
        val found = addresses.map { it to metres(query.point, it.first) }
            .filter { it.second <= query.radius }
            .minByOrNull { it.second }?.first?.second
        listener?.onRegeocodeSearched(RegeocodeResult(query, found?.let { RegeocodeAddress(it) }), SUCCESS)
    }

    companion object {
        const val AMAP = "autonavi"
        private const val SUCCESS = 1000
        private val addresses = CopyOnWriteArrayList<Pair<LatLonPoint, String>>()

        private fun metres(a: LatLonPoint, b: LatLonPoint): Double {
            val dLat = Math.toRadians(b.latitude - a.latitude)
            val dLon = Math.toRadians(b.longitude - a.longitude)
            val h = sin(dLat / 2).let { it * it } +
                cos(Math.toRadians(a.latitude)) * cos(Math.toRadians(b.latitude)) * sin(dLon / 2).let { it * it }
            return 2 * 6_371_000.0 * asin(sqrt(h))
        }

        /** Test-facing: the formatted address the geocoder answers for points near this one. */
        @JvmStatic
        fun registerTestAddress(latitude: Double, longitude: Double, formatAddress: String) {
            addresses += LatLonPoint(latitude, longitude) to formatAddress
        }

        @JvmStatic
        fun clearTestAddresses() = addresses.clear()
    }
}

class RegeocodeQuery(val point: LatLonPoint, val radius: Float, val latLonType: String)

class RegeocodeResult(val regeocodeQuery: RegeocodeQuery, val regeocodeAddress: RegeocodeAddress?)

/**
 * Holds only the formatted address, whereas AMap's RegeocodeAddress also carries the province,
 * city, district, street and nearby points of interest.
 */
class RegeocodeAddress(val formatAddress: String?)

class GeocodeResult
