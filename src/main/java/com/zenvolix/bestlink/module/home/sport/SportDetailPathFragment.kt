/*
 * Shows one recorded workout: its figures in text views and its GPS track on an AMap view that
 * cannot be panned or zoomed. Record and device info are read from the hosting
 * SportDetailActivity, and both are null in any other host. After onLazyInitView creates the map
 * view, initialize fills the texts and passes a non-empty track to setDataToMap, which frames the
 * camera and draws markers and a polyline. Lifecycle calls are forwarded to the map view, which
 * needs them.
 */
package com.zenvolix.bestlink.module.home.sport

import android.os.Bundle
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.PolylineOptions
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.entity.SingleSportRecordData
import com.zenvolix.bestlink.entity.SportPathData
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.tools.formatSportDurationToDigital
import com.zenvolix.bestlink.tools.formatSpeed
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.round
import com.jstudio.jkit.toPatternString
import kotlinx.android.synthetic.main.fragment_sport_detail_path.*

class SportDetailPathFragment : CommonFragment() {
    override fun setViewLayout(): Int = R.layout.fragment_sport_detail_path

    // Assigned in initialize from mapView.map; setDataToMap relies on it having been set first.
    private lateinit var aMap: AMap

    private fun getSportDetail(): SingleSportRecordData? {
        return (supportActivity as? SportDetailActivity)?.singleSportDataDetail
    }

    private fun getDeviceInfo(): PlatformSupportDevice? {
        return (supportActivity as? SportDetailActivity)?.platformDevice
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        // The MapView is created with the saved state first, since initialize reads mapView.map
        // and the map is only usable after onCreate.
        mapView.onCreate(savedInstanceState)
        super.onLazyInitView(savedInstanceState)
    }

    override fun initialize() {
        aMap = mapView.map
        aMap.uiSettings.apply {
            isRotateGesturesEnabled = false
            isZoomControlsEnabled = false
            isZoomGesturesEnabled = false
            isScrollGesturesEnabled = false
        }
        getSportDetail()?.let {
            // Exactly 1000 m stays in the meter branch, while 2345 m becomes 2.345, which round(2)
            // cuts to two decimals under the kilometer unit.
            if (it.distance > 1000) {
                distance.text = (it.distance / 1000.0).round(2)
                distanceUnit.setText(R.string.kilometer)
            } else {
                distance.text = it.distance.toString()
                distanceUnit.setText(R.string.meter)
            }
            time.text = it.startTime.toPatternString("yyyy/MM/dd HH:mm")
            getDeviceInfo()?.apply {
                ImageKit.loadOssUrl(ImageKit.with(this@SportDetailPathFragment), iconPath)
                    .placeHolder()
                    .centerCrop()
                    .into(deviceImage)
            }
            duration.text = formatSportDurationToDigital(it.duration)
            speed.text = formatSpeed(it.speed) + "/" + forString(R.string.km)
            // Same split as distance: above 1000 the value is divided by 1000 and given the k_cal
            // unit, otherwise it is shown whole with cal.
            if (it.calorie > 1000) {
                calorie.text = (it.calorie / 1000.0).round() + forString(R.string.k_cal)
            } else {
                calorie.text = it.calorie.toString() + forString(R.string.cal)
            }
            it.sportLocusList.let { locus ->
                if (locus.isNullOrEmpty().not()) {
                    setDataToMap(locus!!)
                }
            }
        }
    }

    private fun setDataToMap(locus: List<SportPathData>) {
        var locusLatLng = locus.map { path -> LatLng(path.lat, path.lon) }
        aMap.myLocationStyle = MyLocationStyle().myLocationType(0)
        // The camera is first fitted to the track's bounding box with 70 px padding, then zoomed
        // out by 0.2 and scrolled 150 px vertically, leaving a margin around the line.
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(getLatLangBounds(locusLatLng), 70))
        aMap.moveCamera(CameraUpdateFactory.zoomBy(-0.2f))
        aMap.moveCamera(CameraUpdateFactory.scrollBy(0f, 150f))
        if (locusLatLng.isNotEmpty()) {
            var sportStarIcon = MarkerOptions().position(locusLatLng.first()).title("起点")
            sportStarIcon.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_start))
            aMap.addMarker(sportStarIcon)
            // A one-point track gets only the start marker, since its first and last points
            // coincide.
            if (locusLatLng.size > 1) {
                var sportEndIcon = MarkerOptions().position(locusLatLng.last()).title("终点")
                sportEndIcon.icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker_end))
                aMap.addMarker(sportEndIcon)
            }
            aMap.addPolyline(
                PolylineOptions().addAll(locusLatLng).width(15f).color(forColor(R.color.theme))
            )
        }
        // consume marker clicks
        aMap.addOnMarkerClickListener {
            true
        }
    }

    // Includes every point in one bounds builder; setDataToMap only calls it with a non-empty
    // track.
    private fun getLatLangBounds(list: List<LatLng>): LatLngBounds {
        var bounds = LatLngBounds.builder()
        list.forEach {
            bounds.include(it)
        }
        return bounds.build()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The map is destroyed with the view, matching onLazyInitView, where it is created.
        mapView.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView.onSaveInstanceState(outState)
    }
}
