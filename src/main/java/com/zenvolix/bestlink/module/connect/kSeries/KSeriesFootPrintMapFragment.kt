/*
 * Shows one day's footprint records on a map and in a list, either for the logged-in user or, when
 * a family user id is passed in, for that family member, and can ask the device for a fresh
 * location. refresh() fetches the records for the date in dayCalendar and fills the adapter and
 * the load-state page. It then passes the same list to refreshMap(), which redraws the markers and
 * a polyline and refills markerList in record order. A tap on a list row uses its row position as
 * an index into markerList. The MapView gets its lifecycle calls forwarded from the fragment's own
 * callbacks.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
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
import com.zenvolix.bestlink.view.AvatarView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.invisible
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import java.util.Calendar
import kotlinx.coroutines.delay
import rxhttp.repeat
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class KSeriesFootPrintMapFragment : CommonFragment() {

    /**
     * The shared date state: it starts at the current time, the date buttons and the dialog change
     * it, and each refresh reads it through dayStr.
     */
    private val dayCalendar = Calendar.getInstance()
    /**
     * A null or empty value means the fragment shows the user's own data. This choice decides the
     * uid sent by refresh, the IMEI polled by locateNow, and whether initUserInfo looks up a
     * relative.
     */
    private val familyUserId by lazy {
        arguments?.getString("arg1")
    }
    private val familyName by lazy {
        arguments?.getString("arg2")
    }
    /**
     * Read only when familyUserId is non-empty; otherwise the IMEI stored in DeviceConfigMMKV is
     * polled.
     */
    private val familyDeviceImei by lazy {
        arguments?.getString("arg3")
    }
    /**
     * Recomputed on every read, so it always follows dayCalendar's current value.
     */
    private val dayStr: String
        get() = TimeKit.toPatternString(dayCalendar.timeInMillis, "yyyy-MM-dd")

    /**
     * Cleared and refilled by refreshMap in the order of the fetched records, and indexed by list
     * row position in the item click handler.
     */
    private val markerList = ArrayList<Marker>()
    lateinit var aMap: AMap

    override fun setViewLayout(): Int = R.layout.fragment_f_series_foot_print_map

    private lateinit var adapter: FootPrintAdapter
    private lateinit var loadService: LoadService<Any>

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        // The MapView needs onCreate with the saved state before its map is used, and this call
        // runs ahead of the superclass call.
        requireView().findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        super.onLazyInitView(savedInstanceState)
    }

    override fun initialize() {
        // When familyName is null, the "mine" string is put into the title format.
        requireView().findViewById<TextView>(R.id.appBarTitle).text =
            forString(R.string.some_one_foot_print)
                .format(familyName ?: forString(R.string.mine))
        aMap = requireView().findViewById<MapView>(R.id.mapView).map
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false

        adapter = FootPrintAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        // Wraps the recycler view so it can switch to empty or error pages. Both callbacks set
        // their own message text and hide the page's action button.
        loadService =
            LoadSir.getDefault().register(requireView().findViewById<View>(R.id.recyclerView))
        loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
            view.findViewById<TextView>(R.id.emptyText).setText(R.string.no_foot_print_data)
            view.findViewById<View>(R.id.action).invisible()
        }
        loadService.setCallBack(ListErrorCallback::class.java) { _, view ->
            view.findViewById<TextView>(R.id.errorText).setText(R.string.network_weak)
            view.findViewById<View>(R.id.action).invisible()
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        requireView().findViewById<View>(R.id.previousDate).setOnClickListener {
            // Calendar.add carries across month and year boundaries, so stepping back from the
            // first day of a month lands on the last day of the previous month.
            dayCalendar.add(Calendar.DAY_OF_MONTH, -1)
            refresh()
        }
        requireView().findViewById<View>(R.id.nextDate).setOnClickListener {
            dayCalendar.add(Calendar.DAY_OF_MONTH, 1)
            refresh()
        }
        requireView().findViewById<View>(R.id.selectedDate).setOnClickListener {
            // The date dialog opens only when UserConfigMMKV has a selected family id; otherwise
            // the tap does nothing.
            UserConfigMMKV.selectedFamilyId?.let {
                com.haibin.calendarview.Calendar().run {
                    this.year = TimeKit.getYear(dayCalendar)
                    // The +1 here and the -1 when a date comes back convert between the dialog's
                    // month numbers and java.util.Calendar's zero-based months. For example,
                    // Calendar month 2 is shown as 3.
                    this.month = TimeKit.getMonth(dayCalendar) + 1
                    this.day = TimeKit.getDayOfMonth(dayCalendar)
                    CalendarDialog.newSelectedDateDialog("", it, this) {
                        dayCalendar.set(it.year, it.month - 1, it.day)
                        refresh()
                    }.show(parentFragmentManager, null)
                }
            }
        }

        // In order, the handler collapses the bottom sheet, moves the camera to the marker with
        // the same index as the tapped row, and raises that marker above the others. The delays
        // space out these steps.
        adapter.setOnItemClickBlock { _, pos, _ ->
            rxLifeScope.launch {
                val bottomSheetBehavior = BottomSheetBehavior.from(
                    requireView().findViewById<View>(R.id.bottomSheetLayout)
                )
                delay(200)
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                delay(200)
                markerList[pos].run {
                    aMap.moveCamera(CameraUpdateFactory.newLatLng(position))
                    delay(300)
                    setToTop()
                }
            }
        }

        BottomSheetBehavior.from(
            requireView().findViewById<View>(R.id.bottomSheetLayout)
        ).addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            // The locate button is disabled only while the sheet is fully expanded. While the
            // button is invisible (on a past day), neither callback changes it.
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                val locateNow = requireView().findViewById<View>(R.id.locateNow)
                if (locateNow.visibility == View.INVISIBLE) {
                    return
                }
                requireView().findViewById<ImageView>(R.id.locateNow)
                    .isEnabled = newState != BottomSheetBehavior.STATE_EXPANDED
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                val locateNow = requireView().findViewById<View>(R.id.locateNow)
                if (locateNow.visibility == View.INVISIBLE) {
                    return
                }
                // Fades the button as the sheet opens; a slideOffset of 0.25 gives an alpha of
                // 0.75.
                requireView().findViewById<ImageView>(R.id.locateNow)
                    .alpha = 1 - slideOffset
            }
        })

        requireView().findViewById<View>(R.id.locateNow).setOnClickListener {
            execute(rxLifeScope, {
                // The request time is the threshold a later device report must reach for the
                // locate to count as successful.
                val now = System.currentTimeMillis()
                // The flag is true when a family member's device is being located.
                KSeriesNetworkService.locateImmediately(!familyUserId.isNullOrEmpty())
                var suc = false
                val canCheckIMEI =
                    if (familyUserId.isNullOrEmpty()) DeviceConfigMMKV.kSeriesDeviceIMEI else familyDeviceImei
                // Poll the device until it reports a location newer than the request
                val deviceInfo = getRequest(
                    "/device/getByUuid", hashMapOf("uuid" to canCheckIMEI)
                ).toParser(object : BodyDataParser<DeviceInfoData>() {})
                    .repeat(7, 2000) {
                        suc = it.updateTimeInMillis >= now
                        suc
                    }.await()
                // A refresh and the success toast happen only when the report is new enough and
                // carries both coordinates.
                if (suc && deviceInfo.lat != null && deviceInfo.lon != null) {
                    refresh()
                    ToastKit.show(R.string.locate_device_successful)
                } else {
                    ToastKit.show(R.string.location_fail_tip)
                }
            }, null, {
                // The progress dialog is shown when the call starts and dismissed in the final
                // block, whether the call succeeds or fails.
                showProgressDialog(R.string.locating_device_plz_wait)
            }) {
                dismissProgressDialog()
            }
        }
    }

    override fun doExtra() {
        initUserInfo()
        refresh()
    }

    private fun refresh() {
        // Without a logged-in user, the method returns without fetching anything or changing any
        // state.
        val user = UserConfigMMKV.user ?: return
        execute(rxLifeScope, {
            val params = HashMap<String, Any?>()
            params["date"] = dayStr
            params["measureItemType"] = "footprint"
            // A null or empty family id falls back to the logged-in user's own footprints.
            params["uid"] = if (familyUserId.isNullOrEmpty()) user.uid else familyUserId
            // Sent through the encrypted request builder, with the "decrypt" header set and the
            // response decoder turned on. FootPrint.valueList is the list that feeds the adapter,
            // the map and the summary label.
            val valueList = RxHttp.getEncrypt("/measure/getDaily").apply {
                addAll(params)
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }.toParser(object : BodyDataParser<FootPrint>() {}).await().valueList
            adapter.setData(valueList)
            // The empty page is chosen from the adapter's item count once it has the new data.
            if (adapter.itemCount == 0) {
                loadService.showCallback(ListEmptyCallback::class.java)
            } else {
                loadService.showSuccess()
            }
            refreshMap(valueList)
            // Locating only makes sense for today. If the end of the selected day is already past,
            // as it is for yesterday, the button is hidden; for today it stays visible.
            requireView().findViewById<View>(R.id.locateNow).visibility =
                if (TimeKit.endTimeInMillisOfToday(dayCalendar) < System.currentTimeMillis()) {
                    View.INVISIBLE
                } else {
                    View.VISIBLE
                }
            // Fills the label with the number of distinct cities and the number of records. For
            // example, three records in two cities give 2 and 3.
            requireView().findViewById<TextView>(R.id.footPrintHis).text = forString(
                R.string.foot_print_history
            ).format(
                valueList.map { it.city }.toSet().size,
                valueList.size
            )
            requireView().findViewById<TextView>(R.id.selectedDate).text = dayStr
        }, {
            loadService.showCallback(ListErrorCallback::class.java)
            // On failure, the date label is still updated so it matches the day that was
            // requested.
            requireView().findViewById<TextView>(R.id.selectedDate).text = dayStr
        }, {
            showProgressDialog(R.string.loading)
        }) {
            dismissProgressDialog()
        }
    }

    private fun refreshMap(posList: List<FootPrintList>) {
        // The old markers and line are removed and markerList is emptied first, so indexes start
        // fresh for the new records.
        aMap.clear()
        markerList.clear()
        if (posList.isEmpty()) {
            // With no records, the camera centres on the stored location at zoom 12. If either
            // stored coordinate is negative, the camera stays where it is.
            if (AppConfigMMKV.lat < 0 || AppConfigMMKV.lng < 0) {
                return
            }
            aMap.moveCamera(
                CameraUpdateFactory.changeLatLng(
                    LatLng(
                        AppConfigMMKV.lat, AppConfigMMKV.lng
                    )
                )
            )
            aMap.moveCamera(CameraUpdateFactory.zoomTo(12f))
            return
        }
        // 移动镜头到当前的视角。
        val latLngList = posList.map { LatLng(it.lat, it.lon) }
        // Fits every point inside the view with 70 pixels of padding, then zooms out one level to
        // leave extra margin.
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(getLatLangBounds(latLngList), 70))
        aMap.moveCamera(CameraUpdateFactory.zoomBy(-1f))

        // 添加标记
        val bitmap1 = BitmapDescriptorFactory.fromResource(R.mipmap.ic_location_pass_point)
        val bitmap2 = BitmapDescriptorFactory.fromResource(R.mipmap.ic_location_stay_point)
        // A tag of 0 gets the pass-point icon; any other tag gets the stay-point icon. Each marker
        // is added to markerList at the same index as its record.
        posList.forEach {
            aMap.addMarker(MarkerOptions().position(LatLng(it.lat, it.lon)).apply {
                icon(
                    if (it.tag == 0) bitmap1 else bitmap2
                )
            }).also { marker ->
                markerList.add(marker)
            }
        }

        // 线
        aMap.addPolyline(
            PolylineOptions().addAll(latLngList).zIndex(2f).width(7f)
                .color(forColor(R.color.label_normal))
        )

        // Returning true consumes the click, and the camera animates to the tapped marker.
        aMap.setOnMarkerClickListener {
            aMap.animateCamera(CameraUpdateFactory.newLatLng(it.position))
            true
        }
    }

    /**
     * Builds the smallest bounds that include every point. It is called only from refreshMap after
     * an empty list has already returned.
     */
    private fun getLatLangBounds(list: List<LatLng>): LatLngBounds {
        return LatLngBounds.builder().apply {
            list.forEach(this::include)
        }.build()
    }

    private fun initUserInfo() {
        // Without a logged-in user, nothing is shown. When a family id is set, the relative is
        // looked up in the local database. If that lookup finds nothing, the avatar and name fall
        // back to the logged-in user.
        val user = UserConfigMMKV.user ?: return
        rxLifeScope.launch {
            val relative = if (familyUserId.isNullOrEmpty()) {
                null
            } else {
                AppDatabase.obtain().relativeDao().getRelative(familyUserId!!)
            }
            val avatarView = requireView().findViewById<AvatarView>(R.id.userAvatar)
            if (relative != null) {
                avatarView.auto(relative)
            } else {
                avatarView.auto(user)
            }
            requireView().findViewById<TextView>(R.id.userName).text =
                relative?.nickName ?: user.nickName
        }
    }

    override fun onResume() {
        // Forwards the lifecycle event to the MapView, which does not follow the fragment's
        // lifecycle on its own.
        requireView().findViewById<MapView>(R.id.mapView).onResume()
        super.onResume()
    }

    override fun onPause() {
        requireView().findViewById<MapView>(R.id.mapView).onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // Destroys the map together with the fragment's view; the same view is read again through
        // requireView().
        requireView().findViewById<MapView>(R.id.mapView).onDestroy()
        super.onDestroyView()
    }
}
