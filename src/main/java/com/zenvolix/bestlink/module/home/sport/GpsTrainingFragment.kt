/*
 * Runs the map-based training screen on AMap: it forwards the MapView lifecycle, shows the timer
 * from TrainingActivity, and draws the route live from location fixes. Each valid fix goes into
 * three lists: a short segment that is drawn as a polyline every few points, a full list that is
 * run through filterAndSmooth at stop, and the shared allPathData record. allPathData is cleared
 * when the screen starts and when its view is destroyed, so it holds only the current session.
 */
package com.zenvolix.bestlink.module.home.sport

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.maps.model.PolylineOptions
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.bus.Bus
import com.zenvolix.bestlink.entity.SportPathData
import com.zenvolix.bestlink.event.SportModeStopEvent
import com.zenvolix.bestlink.mmkv.AppConfigMMKV
import com.zenvolix.bestlink.tools.filterAndSmooth
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.tools.formatSportDurationToDigital
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class GpsTrainingFragment : CommonFragment() {

    companion object {
        /**
         * Shared across instances through the companion object; each entry is a raw, unsmoothed
         * fix.
         */
        val allPathData = mutableListOf<SportPathData>()
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_gps_training
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        // The MapView must receive onCreate with the saved state; resume, pause, save and destroy
        // are forwarded in the overrides below.
        requireView().findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        super.onLazyInitView(savedInstanceState)
    }

    /**
     * Null only until the first valid fix; after that it holds the end point of the last drawn
     * segment.
     */
    private var lastPoint: LatLng? = null
    private var segmentLatLngList: MutableList<LatLng> = mutableListOf()
    private var smoothLatLngList: MutableList<LatLng> = mutableListOf()
    private lateinit var aMap: AMap

    override fun initialize() {
        Bus(this)
        allPathData.clear()
        aMap = requireView().findViewById<MapView>(R.id.mapView).map
        // Rotation and the zoom buttons are turned off, while pinch zoom and panning stay on.
        aMap.uiSettings.apply {
            isRotateGesturesEnabled = false
            isZoomControlsEnabled = false
            isZoomGesturesEnabled = true
            isScrollGesturesEnabled = true
        }
    }

    override fun bindEvent() {
        (supportActivity as TrainingActivity).liveTimer.observe(this) {
            requireView().findViewById<TextView>(R.id.timer).text = formatSportDurationToDigital(it)
        }
        requireView().findViewById<View>(R.id.toBackStage).setOnClickListener {
            supportActivity.moveTaskToBack(true)
        }
        requireView().findViewById<View>(R.id.stopSportButton).setOnClickListener {
            smoothLatLngList.filterAndSmooth()
            supportActivity.onBackPressed()
        }
    }

    override fun doExtra() {
        showRealTimeLocation()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStopEvent(event: SportModeStopEvent) {
        (supportActivity as? TrainingActivity)?.run {
            notifyToStop()
        }
    }

    private fun showRealTimeLocation() {
        aMap.apply {
            // Starts the camera at the last stored location before a fresh fix arrives.
            moveCamera(CameraUpdateFactory.newLatLng(LatLng(AppConfigMMKV.lat, AppConfigMMKV.lng)))
            myLocationStyle = MyLocationStyle()
                .myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_navigate_arrow))
                .strokeColor(Color.TRANSPARENT)
                .radiusFillColor(Color.TRANSPARENT)
                .interval(1000)
            isMyLocationEnabled = true
            moveCamera(CameraUpdateFactory.zoomTo(18F))
        }

        aMap.addOnMyLocationChangeListener(AMap.OnMyLocationChangeListener {
            // Fixes whose latitude or longitude is exactly 0.0 are dropped before any list is
            // touched.
            if (it.latitude == 0.0 || it.longitude == 0.0) return@OnMyLocationChangeListener

            val latLng = LatLng(it.latitude, it.longitude)
            // Stores only the first valid fix of this screen, since lastPoint is never set back to
            // null in this class.
            if (lastPoint == null) {
                lastPoint = latLng
                AppConfigMMKV.updateLocation(it.latitude, it.longitude)
            }



            // 将新的点添加到的列表中
            segmentLatLngList.add(latLng)
            smoothLatLngList.add(latLng)
            allPathData.add(SportPathData(latLng.latitude, latLng.longitude))

            // With fewer than 4 points nothing is drawn. The first line appears after 4 fixes, and
            // because one point is carried over, each later line appears after 3 more.
            if (segmentLatLngList.size < 4) return@OnMyLocationChangeListener

            segmentLatLngList.filterAndSmooth()

            // Guards the last() call below, which throws on an empty list.
            if (segmentLatLngList.isEmpty()) return@OnMyLocationChangeListener

            aMap.addPolyline(PolylineOptions().addAll(segmentLatLngList).width(15F).color(R.color.theme.forColor()))

            lastPoint = segmentLatLngList.last()
            segmentLatLngList.clear()
            // Carries the segment's end point into the next segment so that consecutive polylines
            // join without a gap.
            segmentLatLngList.add(lastPoint!!)
        })
    }


    override fun onResume() {
        super.onResume()
        requireView().findViewById<MapView>(R.id.mapView).onResume()
    }

    override fun onPause() {
        super.onPause()
        requireView().findViewById<MapView>(R.id.mapView).onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        requireView().findViewById<MapView>(R.id.mapView).onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // Destroyed before super.onDestroyView, while requireView still returns the view.
        requireView().findViewById<MapView>(R.id.mapView).onDestroy()
        allPathData.clear()
        super.onDestroyView()
    }

}
