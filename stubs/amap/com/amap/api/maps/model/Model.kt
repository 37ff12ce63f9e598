// Stands in for AMap's map model (com.amap.api.maps.model): coordinates, bounds, camera position, icons and the
// markers, circles and polylines an AMap keeps, built from their option builders.
package com.amap.api.maps.model

import android.graphics.Point
import com.amap.api.maps.AMap

data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    class Builder {
        private val points = ArrayList<LatLng>()

        fun include(point: LatLng) = apply { points += point }
        fun build() = LatLngBounds(
            LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
            LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude })
        )
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class CameraPosition(val target: LatLng, val zoom: Float)

class BitmapDescriptor internal constructor(val resourceId: Int)

object BitmapDescriptorFactory {
    /**
     * fromResource in this stub only keeps the resource id and loads nothing, unlike the SDK's,
     * which turns the drawable into a bitmap.
     */
    @JvmStatic
    fun fromResource(resourceId: Int) = BitmapDescriptor(resourceId)
}

class MarkerOptions {
    internal var latLng: LatLng? = null
    internal var bitmap: BitmapDescriptor? = null
    internal var text: String? = null
    internal var canDrag = false
    internal var anchorU = 0.5f
    internal var anchorV = 1f

    fun position(latLng: LatLng) = apply { this.latLng = latLng }
    fun icon(icon: BitmapDescriptor) = apply { bitmap = icon }
    fun title(title: String) = apply { text = title }
    fun draggable(draggable: Boolean) = apply { canDrag = draggable }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
}

/** A marker without a position in its options starts at the camera target. */
class Marker(private val map: AMap, options: MarkerOptions) {
    var position: LatLng = options.latLng ?: map.cameraPosition.target
    val icon = options.bitmap
    val title = options.text
    val isDraggable = options.canDrag
    var zIndex = 0f
        private set

    fun setPositionByPixels(x: Int, y: Int) { position = map.projection.fromScreenLocation(Point(x, y)) }
    fun setToTop() { zIndex = (map.mapScreenMarkers.maxOfOrNull { it.zIndex } ?: 0f) + 1f }
}

class CircleOptions {
    internal var latLng: LatLng? = null
    internal var metres = 0.0
    internal var fill = 0
    internal var stroke = 1f

    fun center(latLng: LatLng) = apply { this.latLng = latLng }
    fun radius(radius: Double) = apply { metres = radius }
    fun fillColor(color: Int) = apply { fill = color }
    fun strokeWidth(width: Float) = apply { stroke = width }
}

class Circle(options: CircleOptions) {
    var center: LatLng? = options.latLng
    val radius = options.metres
    val fillColor = options.fill
    val strokeWidth = options.stroke
}

class PolylineOptions {
    internal val latLngs = ArrayList<LatLng>()
    internal var lineWidth = 10f
    internal var lineColor = 0xFF000000.toInt()
    internal var z = 0f

    fun addAll(points: Iterable<LatLng>) = apply { latLngs += points }
    fun width(width: Float) = apply { lineWidth = width }
    fun color(color: Int) = apply { lineColor = color }
    fun zIndex(zIndex: Float) = apply { z = zIndex }
}

class Polyline(options: PolylineOptions) {
    val points: List<LatLng> = ArrayList(options.latLngs)
    val width = options.lineWidth
    val color = options.lineColor
    val zIndex = options.z
}

class MyLocationStyle {
    internal var type = LOCATION_TYPE_LOCATION_ROTATE
    internal var bitmap: BitmapDescriptor? = null
    internal var stroke = 0
    internal var radiusFill = 0
    internal var intervalMillis = 1000L

    fun myLocationType(type: Int) = apply { this.type = type }
    fun myLocationIcon(icon: BitmapDescriptor) = apply { bitmap = icon }
    fun strokeColor(color: Int) = apply { stroke = color }
    fun radiusFillColor(color: Int) = apply { radiusFill = color }
    fun interval(interval: Long) = apply { intervalMillis = interval }

    companion object {
        const val LOCATION_TYPE_LOCATE = 1
        const val LOCATION_TYPE_LOCATION_ROTATE = 4
    }
}
