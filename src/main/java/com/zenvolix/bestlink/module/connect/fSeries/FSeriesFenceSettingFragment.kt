/*
 * Lets the user pick a circular electric fence on an AMap map and submit it to the server.
 * `initialize` creates the list adapter and grabs the map, and `doExtra` then configures the map
 * and loads the three rows of `initDataList`. After the first finished camera move, each pan
 * updates `lastLat`/`lastLon` and reverse-geocodes the address into row 0. It then redraws the
 * marker and circle at a fixed screen point. The picker dialog, chips and text watcher all write
 * into the shared rows, and `commit` reads them plus the marker position, posts them, returns
 * `RESULT_OK` and pops.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.core.view.get
import androidx.lifecycle.rxLifeScope
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.services.core.LatLonPoint
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.basic.DistancePickerDialog
import com.zenvolix.bestlink.entity.Entrance
import com.zenvolix.bestlink.mmkv.AppConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.getAddressDesc
import com.google.android.material.chip.Chip
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.gone
import com.jstudio.jkit.visible
import kotlinx.android.synthetic.main.fragment_f_series_fence_setting.*
import kotlinx.android.synthetic.main.item_rv_input_fence_tag.*
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class FSeriesFenceSettingFragment : CommonFragment() {

    private lateinit var aMap: AMap
    lateinit var adapter: FenceSettingAdapter
    lateinit var fixMarker: Marker

    /**
     * These start from the stored location and are overwritten with the camera target after each
     * counted camera move; `commit` falls back to them when no marker has been placed yet.
     */
    private var lastLat: Double = AppConfigMMKV.getLat()
    private var lastLon: Double = AppConfigMMKV.getLng()

    internal val familyUserId: String by lazy {
        arguments?.getString("arg1") ?: ""
    }

    /**
     * Computed once, on the first `setMarkerAndRange` call, from `lastLat`/`lastLon` at that
     * moment; every later redraw reuses this pixel, so the marker stays put on screen while the
     * map moves under it.
     */
    private val fixPoint by lazy { aMap.projection.toScreenLocation(LatLng(lastLat, lastLon)) }

    private val markerOptions: MarkerOptions by lazy {
        MarkerOptions().draggable(false)
    }

    /**
     * Radius in meters; it is drawn as the circle, sent as integer `regionRange` and passed as the
     * reverse-geocode radius.
     */
    internal var radius: Double = 200.0

    /**
     * Rows are addressed by index everywhere (0 address, 1 range, 2 name), so their order must not
     * change; row 1 starts as "200 <meter>" from the initial radius.
     */
    internal val initDataList = mutableListOf<Entrance>(
        Entrance(1, R.string.current_position, 1, forString(R.string.unknown_location)),
        Entrance(2, R.string.range, 1, "${radius.toInt()} ${forString(R.string.meter)}"),
        Entrance(3, R.string.fence_name, 1, "")
    )

    /**
     * The map view needs `onCreate` with the saved state before the map is used; the resume, pause
     * and destroy overrides below forward the rest of its lifecycle.
     */
    override fun onLazyInitView(savedInstanceState: Bundle?) {
        mapView.onCreate(savedInstanceState)
        super.onLazyInitView(savedInstanceState)
    }

    override fun initialize() {
        setAppBarTitle(R.string.electric_fence)

        adapter = FenceSettingAdapter(supportActivity)
        recyclerView.adapter = adapter
        recyclerView.addPaddingItemDecoration()

        aMap = mapView.map
    }

    override fun bindEvent() {
        // An empty listener makes the sheet clickable, so taps on it are consumed by the sheet
        // instead of reaching views behind it.
        bottomSheet.setOnClickListener { }

        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressed()
        }

        adapter.setOnItemClickBlock { _, position, _ ->
            if (position == 1) {
                DistancePickerDialog.show(parentFragmentManager, radius.toInt()) {
                    // Only 200 to 2000 meters is accepted; for example, a pick of 150 leaves the
                    // row, `radius` and the circle unchanged.
                    if (it < 200 || it > 2000) return@show
                    initDataList[1].desc = "$it ${forString(R.string.meter)}"
                    adapter.notifyItemChanged(1)
                    radius = it.toDouble()
                    setMarkerAndRange()
                }
            }
        }

        // The cast assumes every child of `chipGroup` is a `Chip`; tapping one copies its text
        // into the name row, and the notify rebinds the row so the edit field shows it.
        repeat(chipGroup.childCount) {
            val chip = chipGroup[it] as Chip
            chip.setOnClickListener {
                initDataList[2].desc = chip.text.toString()
                adapter.notifyItemChanged(2)
            }
        }

        // This only updates the model and does not notify, so the edit field is not rebound while
        // the user types.
        adapter.whenTextChange = {
            initDataList[2].desc = it.toString()
        }

        commit.setOnClickListener {
            if (initDataList[2].desc.isEmpty()) {
                ToastKit.show(R.string.please_input_fence_name)
                return@setOnClickListener
            }
            rxLifeScope.execute({
                // Without a stored user, the block returns before any request, so no toast, result
                // or pop happens.
                val user = UserConfigMMKV.getUser() ?: return@execute
                // An empty `familyUserId` falls back to the user's own uid; for example, with no
                // argument both `familyUserId` and `mainUserId` carry `user.uid`.
                val params = hashMapOf<String, Any?>(
                    "familyUserId" to familyUserId.ifEmpty { user.uid },
                    "label" to 0,
                    "location" to initDataList[0].desc,
                    "lat" to if (::fixMarker.isInitialized) fixMarker.position.latitude else lastLat,
                    "lon" to if (::fixMarker.isInitialized) fixMarker.position.longitude else lastLon,
                    "mainUserId" to user.uid,
                    "name" to initDataList[2].desc,
                    "regionRange" to radius.toInt(),
                    "remindModel" to 1
                )
                // The params are posted as encrypted JSON with the `decrypt` header and response
                // decoding on; the parsed body is discarded, and the success steps run only after
                // `await` returns.
                RxHttp.postEncryptJson("/geography/fence/").apply {
                    addAll(JsonKit.parseToJson(params))
                    addHeader("decrypt", "1")
                    setDecoderEnabled(true)
                }.toParser(object : BodyParser<Any>() {}).await()
                ToastKit.show(R.string.commit_succeeded)
                setFragmentResult(Activity.RESULT_OK, null)
                pop()
            }, null, {
                // The start and finish blocks bracket the request with the progress dialog.
                showProgressDialog(R.string.uploading)
            }, {
                dismissProgressDialog()
            })
        }
    }

    override fun doExtra() {
        initMap()
        adapter.setData(initDataList)
    }

    private fun initMap() {
        // The camera is moved only when both stored coordinates are positive, and it is shifted
        // 0.001 degrees north; for example, a stored 30.0 centers the camera on 30.001.
        if (lastLat > 0 && lastLon > 0) {
            aMap.moveCamera(
                CameraUpdateFactory.changeLatLng(
                    LatLng(
                        lastLat + 0.001,
                        lastLon
                    )
                )
            )
        }
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isGestureScaleByMapCenter = true
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        aMap.addOnMyLocationChangeListener {
            LogKit.d("location", "${it.latitude}:${it.longitude}")
            // Non-positive coordinates are treated as a failed fix and only produce a toast.
            if (it.latitude <= 0 || it.longitude <= 0) {
                ToastKit.show(R.string.location_fail_tip)
            }
        }
        aMap.moveCamera(CameraUpdateFactory.zoomTo(16f))
        aMap.setMyLocationStyle(
            MyLocationStyle().strokeColor(Color.TRANSPARENT)
                .radiusFillColor(Color.TRANSPARENT)
                .myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE)
                .myLocationIcon(
                    BitmapDescriptorFactory.fromResource(R.mipmap.ic_real_location_point)
                )
        )
        aMap.isMyLocationEnabled = true
        aMap.addOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            // The counter stops at 1, so every finished move after the first one updates
            // `lastLat`/`lastLon` and triggers a reverse geocode.
            var changeCount = 0
            override fun onCameraChange(p0: CameraPosition) {

            }

            override fun onCameraChangeFinish(p0: CameraPosition) {
                LogKit.d("count", "count: $changeCount")
                // the first finished camera change is ignored
                if (changeCount < 1) {
                    changeCount++
                    return
                }
                lastLat = p0.target.latitude
                lastLon = p0.target.longitude
                getAddress(LatLonPoint(lastLat, lastLon))
            }

        })
    }

    internal fun setMarkerAndRange() {
        // Clearing first removes the previous marker and circle, so one pair is drawn at a time.
        aMap.clear(true)
        markerOptions.icon(
            BitmapDescriptorFactory.fromResource(R.mipmap.ic_choose_location_point)
        )
        fixMarker = aMap.addMarker(markerOptions)
        // The marker is placed by screen pixels, and the circle is then centered on whatever
        // geographic position that pixel maps to.
        fixMarker.setPositionByPixels(fixPoint.x, fixPoint.y)
        aMap.addCircle(
            CircleOptions().center(fixMarker.position)
                .fillColor(forColor(R.color.theme_alpha_90))
                .strokeWidth(0f)
                .radius(radius)
        )
    }

    /**
     * Shows a progress dialog, centers the map on the point, reverse-geocodes it within `radius`,
     * writes the address (or the unknown-location text when there is no result) into row 0, and
     * finally redraws the marker and circle.
     */
    private fun getAddress(latLng: LatLonPoint) {
        showProgressDialog(R.string.loading)
        val point = aMap.projection.toScreenLocation(LatLng(latLng.latitude, latLng.longitude))
        aMap.setPointToCenter(point.x, point.y)
        rxLifeScope.launch {
            val result = getAddressDesc(supportActivity, latLng, radius.toFloat())
            initDataList[0].desc =
                result?.regeocodeAddress?.formatAddress ?: forString(R.string.unknown_location)
            adapter.notifyItemChanged(0)
            dismissProgressDialog()
            setMarkerAndRange()
        }
    }

    companion object {
        class FenceSettingAdapter(context: Context) :
            ListAdapter<Entrance>(context, null) {
            /**
             * Set by the fragment to receive each edit of the name field.
             */
            var whenTextChange: ((Editable?) -> Unit)? = null
            private val nameWatcher = object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    whenTextChange?.invoke(s)
                }

                override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}
            }
            override fun setViewLayout(type: Int): Int = R.layout.item_rv_input_fence_tag

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Entrance) {
                holder.fenceNameLabel.setText(entity.name)
                // Only row 2 shows an editable field; the other rows show their desc as plain
                // text.
                if (position == 2) {
                    holder.fenceName.visible()
                    holder.fenceDesc.gone()
                    holder.fenceName.setText(entity.desc)
                    // Removing before adding keeps a rebound holder from collecting duplicate
                    // watchers.
                    holder.fenceName.removeTextChangedListener(nameWatcher)
                    holder.fenceName.addTextChangedListener(nameWatcher)
                } else {
                    holder.fenceDesc.text = entity.desc
                }
            }

            /**
             * Each position gets its own view type, so the holder with the editable name field is
             * never recycled for another row.
             */
            override fun getItemViewType(position: Int): Int = position
        }
    }

    override fun setViewLayout(): Int = R.layout.fragment_f_series_fence_setting

    override fun onResume() {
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
