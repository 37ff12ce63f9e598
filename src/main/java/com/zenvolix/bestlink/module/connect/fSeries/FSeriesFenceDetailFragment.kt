/*
 * Shows one saved geographic fence, parsed from a JSON string argument, as a map with a marker and
 * a shaded circle, plus a two-row list. The first row shows the location and range; the second is
 * a reminder switch. initialize parses the fence, creates the map handle and the adapter, and
 * draws the map. bindEvent then wires the adapter's toggle callback and the delete button, and
 * doExtra fills the list. Both the switch update and the delete post to encrypted endpoints keyed
 * by the fence's duid, and both report result -1 to the caller on success.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.FSeriesFenceDetail
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.tools.forString
import com.zenvolix.bestlink.tools.newAlertDialog
import com.google.android.material.switchmaterial.SwitchMaterial
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class FSeriesFenceDetailFragment : CommonFragment() {

    companion object {
        /**
         * The view type is the position itself, so row 0 gets the fence layout and every later row
         * gets the toggle layout. The list is meant to hold the same fence twice, once for each
         * row.
         */
        class FenceDetailAdapter(context: Context) :
            ListAdapter<FSeriesFenceDetail>(context, null) {
            override fun getItemViewType(position: Int): Int {
                return position
            }

            override fun setViewLayout(type: Int): Int {
                return when (type) {
                    0 -> R.layout.item_rv_fence_detail
                    else -> R.layout.item_rv_notification_toggle
                }
            }

            /**
             * Positions past 1 inflate the toggle layout but are left unfilled. On row 1 the
             * switch is checked for any non-zero remindModel. The click handler reads the switch
             * after Android has flipped it, so the callback receives the new state.
             */
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: FSeriesFenceDetail) {
                when (position) {
                    0 -> {
                        holder.containerView?.findViewById<TextView>(R.id.fencePoint)!!.text =
                            entity.location
                        holder.containerView?.findViewById<TextView>(R.id.fenceRange)!!.text =
                            String.format(
                                forString(R.string.fence_range_desc),
                                entity.regionRange
                            )
                    }
                    1 -> {
                        holder.containerView?.findViewById<TextView>(R.id.entranceName)!!.text =
                            forString(R.string.ring)
                        holder.containerView?.findViewById<SwitchMaterial>(R.id.toggle)!!.isChecked =
                            entity.remindModel != 0
                        holder.containerView?.findViewById<View>(R.id.toggle)!!.setOnClickListener {
                            onToggleChanged?.invoke(holder.containerView?.findViewById<SwitchMaterial>(R.id.toggle)!!.isChecked)
                        }
                    }
                }
            }

            /**
             * Assigned in bindEvent; clicks before that are ignored.
             */
            var onToggleChanged: ((Boolean) -> Unit)? = null
        }
    }

    override fun setViewLayout(): Int = R.layout.fragment_f_series_fence_detail

    /**
     * Holds fence JSON from the "arg1" argument, or an empty string when it is absent.
     */
    private val fenceInfo: String by lazy { arguments?.getString("arg1") ?: "" }

    private lateinit var aMap: AMap
    private lateinit var adapter: FenceDetailAdapter

    override fun onLazyInitView(savedInstanceState: Bundle?) {
        // The MapView receives the saved state before the base class continues its lazy setup.
        requireView().findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        super.onLazyInitView(savedInstanceState)
    }

    lateinit var fenceDetail: FSeriesFenceDetail
    override fun initialize() {
        // With no argument JSON, setup stops here and fenceDetail, aMap and adapter stay unset.
        if (fenceInfo.isEmpty()) return
        fenceDetail = JsonKit.getInstance().fromJson(fenceInfo, FSeriesFenceDetail::class.java)
        setAppBarTitle(fenceDetail.name)
        aMap = requireView().findViewById<MapView>(R.id.mapView).map
        adapter = FenceDetailAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = this@FSeriesFenceDetailFragment.adapter
            addPaddingItemDecoration(this)
        }
        initMap()
    }

    override fun bindEvent() {
        // An empty listener makes the bottom sheet take clicks itself.
        requireView().findViewById<View>(R.id.bottomSheet).setOnClickListener { }
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener { supportActivity.onBackPressed() }
        // Sends remindModel as 1 or 0. fenceDetail is only replaced after await returns, so the
        // rebind in the last lambda shows the old value whenever the request did not succeed.
        adapter.onToggleChanged = { isCheck ->
            rxLifeScope.execute({
                val param = HashMap<String, Any>().apply {
                    this["remindModel"] = if (isCheck) 1 else 0
                }
                // The fence id goes in the path, and the body holds only remindModel.
                RxHttp.postEncryptJson("/geography/fence/update/${fenceDetail.duid}")
                    .addAll(JsonKit.parseToJson(param))
                    .addHeader("decrypt", "1")
                    .setDecoderEnabled(true)
                    .toParser(object : BodyParser<Any>() {})
                    .await()
                fenceDetail = fenceDetail.copy(remindModel = if (isCheck) 1 else 0)
                setFragmentResult(-1, null)
            }, null, { showProgressDialog(R.string.operating) }, {
                dismissProgressDialog()
                // Rebind the rows so the switch matches the stored remindModel.
                adapter.setData(mutableListOf(fenceDetail, fenceDetail))
            })
        }
        // Asks for confirmation first. The request body is the duid encoded as JSON. Once the call
        // succeeds, the fragment signals the caller and pops itself.
        requireView().findViewById<View>(R.id.deleteFence).setOnClickListener {
            newAlertDialog(R.string.check_delete_fence, {
                rxLifeScope.execute({
                    RxHttp.postEncryptJsonArray("/geography/fence/del")
                        .addAll(JsonKit.parseToJson(fenceDetail.duid))
                        .addHeader("decrypt", "1")
                        .setDecoderEnabled(true)
                        .toParser(object : BodyParser<Any>() {}).await()
                    setFragmentResult(-1, null)
                    pop()
                }, null, { showProgressDialog(R.string.operating) }, { dismissProgressDialog() })
            })
        }
    }

    override fun doExtra() {
        // item 0 shows the fence info, item 1 the reminder toggle
        adapter.setData(mutableListOf(fenceDetail, fenceDetail))
    }

    private fun initMap() {
        // The fence's lat and lon give both the camera target and the centre of the marker and
        // circle.
        val point = LatLng(fenceDetail.lat, fenceDetail.lon)
        aMap.moveCamera(CameraUpdateFactory.newLatLng(point))
        aMap.moveCamera(CameraUpdateFactory.zoomTo(15f))
        // All gestures are turned off first, and then only zoom and scroll are turned back on;
        // reversing this order would leave every gesture disabled.
        aMap.uiSettings.isAllGesturesEnabled = false
        aMap.uiSettings.isZoomGesturesEnabled = true
        aMap.uiSettings.isScrollGesturesEnabled = true
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isRotateGesturesEnabled = false
        aMap.uiSettings.isTiltGesturesEnabled = false
        aMap.addMarker(
            MarkerOptions().anchor(0.5f, 0.5f)
                .position(point)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_real_location_point))
        )
        // The radius is regionRange taken as metres, so a range of 500 draws a 500 m circle with
        // no outline.
        aMap.addCircle(
            CircleOptions()
                .center(point)
                .radius(fenceDetail.regionRange.toDouble())
                .fillColor(forColor(R.color.theme_alpha_90))
                .strokeWidth(0f)
        )
    }

    override fun onResume() {
        // The MapView lifecycle calls are forwarded by hand, because the MapView does not follow
        // the fragment's lifecycle on its own.
        requireView().findViewById<MapView>(R.id.mapView).onResume()
        super.onResume()
    }

    override fun onPause() {
        requireView().findViewById<MapView>(R.id.mapView).onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // Runs before super while the view still exists, so requireView can still find the
        // MapView.
        requireView().findViewById<MapView>(R.id.mapView).onDestroy()
        super.onDestroyView()
    }

}
