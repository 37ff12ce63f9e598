/*
 * Lets the user switch periodic location upload on or off for an F-series device, pick the upload
 * interval in minutes on a ruler, and request a one-off locate shown on an AMap map. The
 * familyUserId argument decides whether the user's own device settings or the family device
 * settings in DeviceConfigMMKV are read and sent. initialize loads the stored interval in seconds,
 * and doExtra draws the last cached position through initMap, which creates the marker and circle
 * that the locate-now handler later moves. setFunctionState keeps the switch, ruler and locate
 * button in step, and the MapView lifecycle calls are forwarded from the fragment's own callbacks.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.Circle
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.DeviceInfoData
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getRequest
import com.zenvolix.bestlink.tools.newAlertDialog
import com.zenvolix.bestlink.view.RulerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.isNullOrZero

import kotlin.math.max
import kotlin.math.min

import rxhttp.repeat
import rxhttp.toParser

class FSeriesUploadLocationSettingFragment : CommonFragment() {

    /**
     * A non-empty value selects the familyFSettings branch wherever the code chooses between own
     * and family data.
     */
    internal val familyUserId: String? by lazy {
        arguments?.getString("arg1")
    }
    private val familyDeviceAlias: String? by lazy {
        arguments?.getString("arg2")
    }
    /**
     * Assigned in initialize, so reading it before that throws.
     */
    lateinit var aMap: AMap


    /**
     * Both stay null until initMap runs, which happens only when cached coordinates are positive.
     */
    var mCircle: Circle? = null
    var tMarker: Marker? = null

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        // The MapView must receive onCreate with the saved state before its map is used.
        requireView().findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        super.onLazyInitView(savedInstanceState)
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_f_series_locate
    }

    override fun initialize() {
        setAppBarTitle(R.string.locate_setting)
        aMap = requireView().findViewById<MapView>(R.id.mapView).map

        // The stored interval is in seconds.
        val location = if (familyUserId.isNullOrEmpty()) {
            DeviceConfigMMKV.fSettings?.location
        } else {
            DeviceConfigMMKV.familyFSettings?.location
        }
        // Intervals below 10 minutes (600 s) are treated as disabled
        if (isNullOrZero(location) || location!! < 600) {
            // The ruler is given 10 and 480 minutes as its first two arguments and sits at 10,
            // matching the minute label set below.
            requireView().findViewById<RulerView>(R.id.intervalRulerView).setValue(
                10f,
                8f * 60,
                10f,
                10f,
                6
            )

            requireView().findViewById<TextView>(R.id.minute).text = "10"
            setFunctionState(false)
        } else {
            val time = location
            // Integer division drops leftover seconds, so 650 s becomes 10 minutes and 900 s
            // becomes 15.
            val timeInMinute = time / 60
            // The lower value passed is never above 10, so a stored value such as 10.8 minutes
            // still starts at 10.
            val min = min(
                10f,
                time.toFloat() / 60
            )


            // Widens the upper value when the stored interval exceeds 8 hours, so 36000 s gives
            // 600 and not 480.
            val max = max(8f * 60, time.toFloat() / 60)
            requireView().findViewById<RulerView>(R.id.intervalRulerView).setValue(
                min,
                max,
                timeInMinute.toFloat(),
                10f,
                6
            )
            requireView().findViewById<TextView>(R.id.minute).text = timeInMinute.toString()
            setFunctionState(true)
        }

        if (familyDeviceAlias?.run {
                contains(
                    "f6",
                    ignoreCase = true
                )
            } == true || (!DeviceConfigMMKV.isF6SeriesModelBound() || familyUserId?.length == 0)
        ) {
        } else {
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.bottomSheet).setOnClickListener {
        }
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        // The label shows the ruler value truncated to whole minutes.
        requireView().findViewById<RulerView>(R.id.intervalRulerView).setOnValueChangedListener {
            requireView().findViewById<TextView>(R.id.minute).text = it.toInt().toString()
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            // The ruler value is in minutes and is converted to seconds in the request.
            val min = requireView().findViewById<RulerView>(R.id.intervalRulerView).currentValue
            val isFamilyDevice = !familyUserId.isNullOrEmpty()
            rxLifeScope.execute({
                // Sends minutes × 60, so 30 becomes 1800, or 0 when the switch is off, which the
                // initialize check reads back as disabled.
                FSeriesNetworkService.setLocateFrequency(
                    if (requireView().findViewById<SwitchMaterial>(R.id.locationSwitch).isChecked) min.toInt() * 60 else 0,
                    isFamilyDevice
                )
                // These steps run only after setLocateFrequency returns normally, so the result,
                // toast and pop are skipped when the request throws.
                setFragmentResult(
                    Activity.RESULT_OK,
                    null
                )
                ToastKit.show(R.string.save_successful)
                pop()
            }, null, onStart = {
                showProgressDialog(R.string.operating)
            }, onFinally = {
                dismissProgressDialog()
            })
        }

        requireView().findViewById<View>(R.id.locateNow).setOnClickListener {
            rxLifeScope.execute({

                // Taken before the locate request so that only a device update made after it
                // counts as fresh.
                val oldTime = System.currentTimeMillis()
                val isFamiliDevice = !familyUserId.isNullOrEmpty()
                FSeriesNetworkService.locateImmediately(isFamiliDevice)

                // Holds the predicate's last verdict so the branch below can tell a fresh fix from
                // a stale record.
                var fEnd = false
                val imei = if (familyUserId.isNullOrEmpty()) {
                    DeviceConfigMMKV.fSeriesDeviceIMEI
                } else {
                    DeviceConfigMMKV.familyFSettings?.imei
                }

                // Poll until the device reports an update newer than the locate request
                val data =
                    getRequest("/device/getByUuid", hashMapOf("uuid" to imei))
                        .toParser(object : BodyDataParser<DeviceInfoData>() {})
                        .repeat(7,
                            2000L,
                            predicate = {
                                val isSuccess =
                                    it.updateTimeInMillis >= oldTime
                                fEnd = isSuccess

                                isSuccess
                            }).await()

                // A fresh update without coordinates is still reported as a failure.
                if (fEnd && data.lat != null && data.lon != null) {
                    ToastKit.show(R.string.locate_device_successful)
                    val latlng =
                        LatLng(data.lat!!.toDouble(), data.lon!!.toDouble())
                    // Safe calls leave the marker and circle untouched when initMap never ran, but
                    // the camera still moves to the new point.
                    tMarker?.position = latlng
                    mCircle?.center = latlng
                    aMap.moveCamera(CameraUpdateFactory.newLatLng(latlng))
                } else {
                    ToastKit.show(R.string.location_fail_tip)
                }

            }, null, onStart = {
                showProgressDialog(R.string.locating_device_plz_wait)
            }, onFinally = {
                dismissProgressDialog()
            })
        }

        // The click arrives after the switch has toggled, so isChecked is already the new state.
        requireView().findViewById<View>(R.id.locationSwitch).setOnClickListener {
            // Turning off needs no confirmation and disables the controls at once.
            if (!requireView().findViewById<SwitchMaterial>(R.id.locationSwitch).isChecked) {
                setFunctionState(requireView().findViewById<SwitchMaterial>(R.id.locationSwitch).isChecked)
                return@setOnClickListener
            }
            // Turning on asks for confirmation first; cancel turns the switch back off.
            newAlertDialog(
                R.string.power_consumption_tip,
                confirm = {
                    setFunctionState(true)
                },
                cancel = {
                    setFunctionState(false)
                },
                yesRes = R.string.i_know
            )
        }
    }

    override fun doExtra() {
        // A missing coordinate defaults to 0.0, which fails the positive check below.
        val lat = if (familyUserId.isNullOrEmpty()) {
            DeviceConfigMMKV.fSettings?.lat
        } else {
            DeviceConfigMMKV.familyFSettings?.lat
        } ?: 0.0
        val lon = if (familyUserId.isNullOrEmpty()) {
            DeviceConfigMMKV.fSettings?.lon
        } else {
            DeviceConfigMMKV.familyFSettings?.lon
        } ?: 0.0

        // The map is drawn only when both coordinates are positive.
        if (lat > 0 && lon > 0) initMap(lat, lon)
    }

    /**
     * Dims the interval row and locate button to half opacity when disabled, and enables all of
     * them when enabled.
     */
    internal fun setFunctionState(isEnable: Boolean) {
        requireView().findViewById<SwitchMaterial>(R.id.locationSwitch).isChecked = isEnable
        requireView().findViewById<LinearLayout>(R.id.remindIntervalLayout).isEnabled = isEnable
        requireView().findViewById<LinearLayout>(R.id.remindIntervalLayout).alpha =
            if (isEnable) 1.0f else 0.5f
        requireView().findViewById<TextView>(R.id.locateNow).isEnabled = isEnable
        requireView().findViewById<TextView>(R.id.locateNow).alpha = if (!isEnable) 0.5f else 1.0f
        requireView().findViewById<RulerView>(R.id.intervalRulerView).isEnabled = isEnable
    }


    private fun initMap(
        lat: Double,
        lon: Double
    ) {
        val lastCachePosition = LatLng(lat, lon)

        // Centres on the cached point and then zooms to level 15, in that order.
        aMap.moveCamera(CameraUpdateFactory.newLatLng(lastCachePosition))
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))
        // Only scrolling and pinch zoom are allowed, with no on-screen zoom buttons.
        aMap.uiSettings.apply {
            isScrollGesturesEnabled = true
            isZoomGesturesEnabled = true
            isZoomControlsEnabled = false
            isRotateGesturesEnabled = false
            isTiltGesturesEnabled = false
        }

        // The marker is anchored at its icon centre so the icon sits on the coordinate.
        tMarker = aMap.addMarker(
            MarkerOptions()
                .anchor(0.5f, 0.5f)
                .position(lastCachePosition)
                .icon(
                    BitmapDescriptorFactory.fromResource(R.mipmap.ic_real_location_point)
                )
        )
        // The radius is in metres and the circle has no outline.
        mCircle = aMap.addCircle(
            CircleOptions()
                .center(lastCachePosition)
                .fillColor(Color.parseColor("#4803A9F4"))
                .strokeWidth(0f)
                .radius(150.0)
        )
    }


    override fun onResume() {
        // AMap's MapView has to be told of the fragment's resume, pause and destroy to manage its
        // rendering and resources.
        requireView().findViewById<MapView>(R.id.mapView).onResume()
        super.onResume()
    }

    override fun onPause() {
        requireView().findViewById<MapView>(R.id.mapView).onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        requireView().findViewById<MapView>(R.id.mapView).onDestroy()
        super.onDestroyView()
    }
}
