/*
 * Shows one day's footprint for the signed-in user or a family member, as markers and a polyline
 * on an AMap view and as a list in a bottom sheet. doExtra loads the avatar and name, then calls
 * refresh. refresh fetches the day's points, fills the adapter and passes the same list to
 * refreshMap, which redraws the map and refills markerList in list order. The date buttons and the
 * calendar dialog change the shared dayCalendar and then call refresh again. The fragment forwards
 * its lifecycle calls to mapView.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.PolylineOptions
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CalendarDialog
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.database.AppDatabase
import com.zenvolix.bestlink.entity.DeviceInfoData
import com.zenvolix.bestlink.entity.FootPrint
import com.zenvolix.bestlink.entity.FootPrintList
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.loadsir.ListErrorCallback
import com.zenvolix.bestlink.mmkv.AppConfigMMKV
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.FootPrintAdapter
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getRequest
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.tools.forString
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import kotlinx.android.synthetic.main.fragment_f_series_foot_print_map.*
import kotlinx.coroutines.delay
import rxhttp.repeat
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.RxHttpNoBodyParam
import java.util.Calendar

class FSeriesFootPrintMapFragment : CommonFragment() {

    internal lateinit var aMap: AMap
    private lateinit var adapter: FootPrintAdapter
    private lateinit var loadService: LoadService<Any>

    /**
     * Shared, mutable selected day. Every date control changes it in place, and refresh reads it
     * again through dayStr.
     */
    internal var dayCalendar = Calendar.getInstance()
    /**
     * Formatted again on each read, so it always follows the current dayCalendar, as a
     * year-month-day string.
     */
    private val dayStr: String
        get() = TimeKit.toPatternString(dayCalendar.timeInMillis, "yyyy-MM-dd")
    /**
     * When null or empty, the screen shows the user's own data. Otherwise this id becomes the uid
     * in refresh, and familyDeviceImei becomes the uuid in the locate poll.
     */
    internal val familyUserId: String? by lazy { arguments?.getString("arg1") }
    private val familyName: String? by lazy { arguments?.getString("arg2") }
    internal val familyDeviceImei: String? by lazy { arguments?.getString("arg3") }
    /**
     * Filled by refreshMap in the same order as the list given to the adapter, and cleared
     * together with the map.
     */
    internal val markerList = mutableListOf<Marker>()

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        // The map view gets its create call with the saved state before the base class continues
        // its lazy setup.
        mapView.onCreate(savedInstanceState)
        super.onLazyInitView(savedInstanceState)
    }

    override fun initialize() {
        appBarTitle.text = forString(R.string.some_one_foot_print)
            .format(familyName ?: forString(R.string.mine))
        // Initialize aMap Config
        aMap = mapView.map
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        // Make recyclerView works well
        adapter = FootPrintAdapter(supportActivity)
        recyclerView.adapter = adapter
        // Wraps the RecyclerView so that the empty and error callbacks can replace it on screen.
        loadService = LoadSir.getDefault().register(recyclerView)
        // Both callbacks set their own message and hide the action button, leaving a plain message
        // view.
        loadService.setCallBack(ListEmptyCallback::class.java) { _, v ->
            v.findViewById<TextView>(R.id.emptyText).setText(R.string.no_foot_print_data)
            UIKit.invisible(v.findViewById<View>(R.id.action))
        }
        loadService.setCallBack(ListErrorCallback::class.java) { _, v ->
            v.findViewById<TextView>(R.id.errorText).setText(R.string.network_weak)
            UIKit.invisible(v.findViewById<View>(R.id.action))
        }
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { supportActivity.onBackPressed() }
        previousDate.setOnClickListener {
            // Calendar.add moves across month and year boundaries, so stepping back from the first
            // day of a month reaches the previous month's last day.
            dayCalendar.add(Calendar.DAY_OF_MONTH, -1)
            refresh()
        }
        nextDate.setOnClickListener {
            dayCalendar.add(Calendar.DAY_OF_MONTH, 1)
            refresh()
        }
        selectedDate.setOnClickListener {
            // The calendar dialog opens only when a family id is stored; otherwise the tap does
            // nothing.
            val familyId = UserConfigMMKV.selectedFamilyId ?: return@setOnClickListener
            val selectedDate = com.haibin.calendarview.Calendar().apply {
                year = TimeKit.getYear(dayCalendar)
                // The dialog's month is one higher than the TimeKit value, and the callback
                // subtracts one again because Calendar.set takes a zero-based month.
                month = TimeKit.getMonth(dayCalendar) + 1
                day = TimeKit.getDayOfMonth(dayCalendar)
            }
            CalendarDialog.newSelectedDateDialog("", familyId, selectedDate) {
                dayCalendar.set(it.year, it.month - 1, it.day)
                refresh()
            }.show(parentFragmentManager, null)
        }
        adapter.setOnItemClickBlock { _, position, _ ->
            //close bottomSheetLayout
            rxLifeScope.launch {
                val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout)
                delay(200)
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                delay(200)
                // Looks up the marker by adapter position, relying on both the adapter and
                // markerList being filled from the same list in the same order.
                val marker: Marker = markerList[position]
                aMap.moveCamera(CameraUpdateFactory.newLatLng(marker.position))
                delay(300)
                marker.setToTop()
            }
        }
        BottomSheetBehavior.from(bottomSheetLayout).addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // locateNow is invisible for past days, so sheet movement must not change its
                // alpha or enabled state then.
                if (locateNow.visibility == View.INVISIBLE) return
                // The button fades as the sheet opens: a slideOffset of 0 (collapsed) gives alpha
                // 1, and 1 (expanded) gives alpha 0.
                locateNow.alpha = 1 - slideOffset
            }

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (locateNow.visibility == View.INVISIBLE) return
                // The button can't be tapped while the sheet covers the map fully.
                locateNow.isEnabled = newState != BottomSheetBehavior.STATE_EXPANDED
            }
        })
        locateNow.setOnClickListener {
            rxLifeScope.execute({
                // Taken before the locate request, so only a device update stamped at or after
                // this moment counts as a fresh fix.
                val oldTime = System.currentTimeMillis()
                val isFamily = !familyUserId.isNullOrEmpty()
                // The locate command is sent first; the device record is polled only afterwards.
                FSeriesNetworkService.locateImmediately(isFamily)
                var isLocateSuccess = false
                // Poll the device info until its update time is not older than the request
                val deviceInfo = getRequest(
                        "/device/getByUuid",
                        hashMapOf(
                            "uuid" to
                                    if (familyUserId.isNullOrEmpty())
                                        DeviceConfigMMKV.getFSeriesDeviceIMEI()
                                    else
                                        familyDeviceImei
                        )
                    )
                    .toParser(object : BodyDataParser<DeviceInfoData>() {})
                    .repeat(7, 2000) { data ->
                        isLocateSuccess = data.updateTimeInMillis >= oldTime
                        // Saves whether the latest response is fresh and hands the same value to
                        // repeat as its condition.
                        isLocateSuccess
                    }
                    .await()
                // A fresh update is not enough on its own; both coordinates must also be present.
                // Only then is the day reloaded to show the new point.
                if (isLocateSuccess && deviceInfo.lat != null && deviceInfo.lon != null) {
                    refresh()
                    ToastKit.show(R.string.locate_device_successful)
                } else {
                    ToastKit.show(R.string.location_fail_tip)
                }
            }, null, {
                // The progress dialog opens on start and closes on end, whether the poll succeeds
                // or fails.
                showProgressDialog(R.string.locating_device_plz_wait)
            }, {
                dismissProgressDialog()
            })
        }
    }

    override fun doExtra() {
        // Both calls launch async work and return at once, so the header and the footprint data
        // load independently.
        initUserInfo()
        refresh()
    }

    internal fun refresh() {
        // Without a stored user, nothing is requested and the screen keeps its current content.
        val user = UserConfigMMKV.getUser() ?: return
        rxLifeScope.execute({
            val params = hashMapOf(
                "date" to dayStr, "measureItemType" to "footprint",
                "uid" to (if (familyUserId.isNullOrEmpty()) user.uid else familyUserId)
            )
            // The cast exposes addAll and addHeader for the GET parameters; decoding is turned on
            // for the encrypted response.
            val footPrint = (RxHttp.getEncrypt("/measure/getDaily") as RxHttpNoBodyParam).apply {
                addAll(params)
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }
                .toParser(object : BodyDataParser<FootPrint>() {})
                .await()
            val posList = footPrint.valueList
            adapter.setData(posList)
            // The empty check uses the adapter's count after setData, so an empty valueList shows
            // the empty view instead of the list.
            if (adapter.itemCount == 0) {
                loadService.showCallback(ListEmptyCallback::class.java)
            } else {
                loadService.showSuccess()
            }
            refreshMap(posList)
            // The locate button shows only when the selected day ends after now, which means today
            // or a later day.
            locateNow.visibility =
                if (TimeKit.endTimeInMillisOfToday(dayCalendar) < System.currentTimeMillis())
                    View.INVISIBLE else View.VISIBLE
            footPrintHis.text = forString(R.string.foot_print_history)
                .format(posList.map { it.city }.toSet().size, posList.size)
            selectedDate.text = dayStr
        }, {
            // On failure the list shows the error view, and the date label still shows the day
            // that was asked for.
            loadService.showCallback(ListErrorCallback::class.java)
            selectedDate.text = dayStr
        }, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }

    private fun refreshMap(posList: List<FootPrintList>) {
        // Removes the previous markers and line before drawing, so nothing from an earlier day
        // remains.
        aMap.clear()
        markerList.clear()
        if (posList.isEmpty()) {
            // With no points, the camera falls back to the stored position, but only when neither
            // stored coordinate is negative.
            if (AppConfigMMKV.getLat() < 0 || AppConfigMMKV.getLng() < 0) return
            aMap.moveCamera(CameraUpdateFactory
                .changeLatLng(LatLng(AppConfigMMKV.getLat(), AppConfigMMKV.getLng())))
            aMap.moveCamera(CameraUpdateFactory.zoomTo(12f))
            return
        }
        //bounds
        val posLatLngList = posList.map { LatLng(it.lat, it.lon) }
        // Fits all points with 70 px padding, then zooms out one more level so edge markers have
        // room.
        aMap.moveCamera(CameraUpdateFactory
            .newLatLngBounds(posLatLngList.getLatLangBounds(), 70))
        aMap.moveCamera(CameraUpdateFactory.zoomBy(-1f))
        //marker
        val passBm = BitmapDescriptorFactory.fromResource(R.mipmap.ic_location_pass_point)
        val staySm = BitmapDescriptorFactory.fromResource(R.mipmap.ic_location_stay_point)
        posList.forEach {
            val markerOptions = MarkerOptions().position(LatLng(it.lat, it.lon))
            // A tag of 0 gets the pass-point icon; any other tag gets the stay-point icon.
            markerOptions.icon(if (it.tag == 0) passBm else staySm)
            markerList.add(aMap.addMarker(markerOptions)!!)
        }
        //line
        aMap.addPolyline(PolylineOptions()
            .addAll(posLatLngList)
            .zIndex(2f)
            .width(7f)
            .color(forColor(R.color.label_normal))
        )
        // Returning true consumes the click after centring the camera on the tapped marker.
        aMap.setOnMarkerClickListener {
            aMap.animateCamera(CameraUpdateFactory.newLatLng(it.position))
            true
        }
    }

    private fun initUserInfo() {
        val user = UserConfigMMKV.getUser() ?: return
        rxLifeScope.launch {
            // A relative is looked up in the local database only when a family member is shown.
            val relative = if (familyUserId.isNullOrEmpty()) {
                null
            } else {
                AppDatabase.obtain().relativeDao().getRelative(familyUserId!!)
            }
            if (relative != null) {
                userAvatar.auto(relative)
            } else {
                userAvatar.auto(user)
            }
            // Falls back to the user's own nickname when there is no relative record.
            userName.text = relative?.nickName ?: user.nickName
        }
    }

    /**
     * Builds bounds that enclose every point; refreshMap calls it only after confirming the list
     * is not empty.
     */
    private fun List<LatLng>.getLatLangBounds(): LatLngBounds {
        val builder = LatLngBounds.builder()
        this.forEach { builder.include(it) }
        return builder.build()
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_f_series_foot_print_map
    }

    override fun onResume() {
        // The map view has to get resume, pause and destroy from the fragment, or it won't render
        // or release itself in step with the screen.
        mapView.onResume()
        super.onResume()
    }

    override fun onPause() {
        mapView.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        mapView.onDestroy()
        super.onDestroyView()
    }

}
