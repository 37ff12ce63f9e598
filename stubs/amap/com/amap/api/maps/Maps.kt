// Stands in for AMap's map view and camera (com.amap.api.maps: MapView, UiSettings, Projection, CameraUpdate,
// CameraUpdateFactory): the view holds one AMap; the projection maps coordinates to view pixels around the camera
// target (256 px per 360 degrees at zoom 0, doubling per zoom level); camera updates work on that.
package com.amap.api.maps

import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.util.AttributeSet
import android.widget.FrameLayout
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    val map = AMap(this)

    /**
     * These lifecycle calls do nothing in this stub, whereas the SDK's MapView creates, resumes,
     * pauses and saves its rendered map through them; only onDestroy acts here, switching off the
     * my-location layer.
     */
    fun onCreate(savedInstanceState: Bundle?) {}
    fun onResume() {}
    fun onPause() {}
    fun onSaveInstanceState(outState: Bundle) {}
    fun onDestroy() { map.isMyLocationEnabled = false }
}

class UiSettings {
    var isZoomControlsEnabled = true
    var isZoomGesturesEnabled = true
    var isScrollGesturesEnabled = true
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isGestureScaleByMapCenter = false
    var isAllGesturesEnabled
        get() = isZoomGesturesEnabled && isScrollGesturesEnabled && isRotateGesturesEnabled && isTiltGesturesEnabled
        set(value) {
            isZoomGesturesEnabled = value
            isScrollGesturesEnabled = value
            isRotateGesturesEnabled = value
            isTiltGesturesEnabled = value
        }
}

class Projection internal constructor(private val map: AMap) {
    internal val width get() = map.mapView.width
    internal val height get() = map.mapView.height

    fun toScreenLocation(latLng: LatLng): Point {
        val c = map.centerPoint
        val cam = map.cameraPosition
        val s = pixelsPerDegree(cam.zoom)
        return Point(
            (c.x + (latLng.longitude - cam.target.longitude) * s).roundToInt(),
            (c.y - (latLng.latitude - cam.target.latitude) * s).roundToInt()
        )
    }

    fun fromScreenLocation(point: Point): LatLng {
        val c = map.centerPoint
        val cam = map.cameraPosition
        val s = pixelsPerDegree(cam.zoom)
        return LatLng(cam.target.latitude - (point.y - c.y) / s, cam.target.longitude + (point.x - c.x) / s)
    }

    internal companion object {
        /**
         * Latitude is scaled linearly here, with the same pixels per degree as longitude, unlike
         * the SDK's Mercator projection, where a degree of latitude spans more pixels the farther
         * it lies from the equator.
         */
        fun pixelsPerDegree(zoom: Float) = 256.0 * 2.0.pow(zoom.toDouble()) / 360.0
    }
}

class CameraUpdate internal constructor(private val change: (CameraPosition, Projection) -> CameraPosition) {
    fun applyTo(from: CameraPosition, projection: Projection) = change(from, projection)
}

object CameraUpdateFactory {
    private const val MIN_ZOOM = 3f
    private const val MAX_ZOOM = 20f

    private fun zoomed(target: LatLng, zoom: Float) = CameraPosition(target, zoom.coerceIn(MIN_ZOOM, MAX_ZOOM))

    fun newLatLng(latLng: LatLng) = CameraUpdate { from, _ -> CameraPosition(latLng, from.zoom) }
    fun changeLatLng(latLng: LatLng) = newLatLng(latLng)
    fun zoomTo(zoom: Float) = CameraUpdate { from, _ -> zoomed(from.target, zoom) }
    fun zoomBy(amount: Float) = CameraUpdate { from, _ -> zoomed(from.target, from.zoom + amount) }

    /** Moves the target by the given pixels. */
    fun scrollBy(xPixel: Float, yPixel: Float) = CameraUpdate { from, p ->
        val c = p.toScreenLocation(from.target)
        CameraPosition(p.fromScreenLocation(Point((c.x + xPixel).roundToInt(), (c.y + yPixel).roundToInt())), from.zoom)
    }

    /** Centres the bounds and zooms so they fit the view less the padding (zoom kept while the view has no size). */
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { from, p ->
        val sw = bounds.southwest
        val ne = bounds.northeast
        val w = p.width - 2 * padding
        val h = p.height - 2 * padding
        val zoom = if (w <= 0 || h <= 0) from.zoom else listOf(ne.longitude - sw.longitude to w, ne.latitude - sw.latitude to h)
            .filter { it.first > 0 }
            .minOfOrNull { (span, px) -> (ln(px * 360.0 / (256.0 * span)) / ln(2.0)).toFloat() } ?: MAX_ZOOM
        zoomed(LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2), zoom)
    }
}
