/*
 * Shows the geo-fences of a family member, or of the logged-in user, and opens screens to view a
 * fence or add a new one. initialize sets up the adapter and an empty-state placeholder over the
 * RecyclerView, and doExtra loads the list. refreshFenceList fetches the fences into fenceInfoList
 * and shows either the placeholder or the list. Tapping a fence or the add button starts a child
 * fragment with requestCodeX, and an OK result from it reloads the list. Adding a fence needs GPS
 * to be on and fine location permission, which the dispatcher extensions check.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.app.Activity
import android.content.Context
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonFragment
import com.zenvolix.bestlink.entity.FSeriesFenceDetail
import com.zenvolix.bestlink.loadsir.HealthDataNoContentCallback
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.addPaddingItemDecoration
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.UIKit.invisible
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

class FSeriesLocationFenceFragment : CommonFragment() {

    companion object {

        /**
         * Binds each fence's name and chooses its icon by comparing the name with the home,
         * company and school string resources; any other name gets the default icon.
         */
        class FenceAdapter(context: Context) : ListAdapter<FSeriesFenceDetail>(context) {
            override fun setViewLayout(type: Int): Int = R.layout.item_rv_f_series_fence

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: FSeriesFenceDetail) {
                holder.containerView?.findViewById<TextView>(R.id.fenceName)!!.text = entity.name
                holder.containerView?.findViewById<ImageView>(R.id.fenceIcon)!!
                    .setImageResource(
                        when (entity.name) {
                            // Names are compared with the resolved text of these resources, so
                            // only an exact match selects a specific icon.
                            R.string.home.forString() -> R.drawable.ic_home
                            R.string.company.forString() -> R.drawable.ic_company
                            R.string.school.forString() -> R.drawable.ic_school
                            else -> R.drawable.ic_default_location
                        }
                    )
            }

        }
    }

    override fun setViewLayout(): Int = R.layout.fragment_f_series_loc_fence

    /**
     * Family member id read from "arg1"; when it is absent it is empty, and refreshFenceList then
     * uses the logged-in user's id.
     */
    private val familyUserId by lazy {
        arguments?.getString("arg1") ?: ""
    }
    private lateinit var adapter: FenceAdapter
    /**
     * Assigned by each fetch; the item click reads it by position, so it must line up with the
     * adapter's rows.
     */
    private lateinit var fenceInfoList: List<FSeriesFenceDetail>

    private lateinit var loadService: LoadService<Any>

    /**
     * Lazy, so the system service is looked up only on the first GPS check.
     */
    private val locationManager by lazy {
        supportActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    override fun initialize() {
        setAppBarTitle(R.string.electric_fence)
        adapter = FenceAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).addPaddingItemDecoration()
        // Registering the RecyclerView lets loadService swap it for the placeholder and back.
        loadService = LoadSir.getDefault()
            .register(requireView().findViewById<View>(R.id.recyclerView))
        // Customises the no-content placeholder with fence-specific text and hides its next-step
        // button.
        loadService.setCallBack(HealthDataNoContentCallback::class.java) { _, view ->
            view.findViewById<ImageView>(R.id.placeholderImage)
                .setImageResource(R.mipmap.img_loading)
            view.findViewById<TextView>(R.id.title)
                .setText(R.string.have_no_fence)
            view.findViewById<TextView>(R.id.loadSirDesc)
                .setText(R.string.have_no_fence_desc)
            view.findViewById<View>(R.id.nextStep)
                .invisible()
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        requireView().findViewById<View>(R.id.addNewFence).setOnClickListener {
            if (!isGpsEnable()) {
                ToastKit.show(R.string.please_enable_location_info_function)
            } else {
                openMapViewWithPermissionCheck()
            }
        }
        // The tapped fence is serialised to JSON under "arg1" for the detail screen, and an OK
        // result there reloads this list.
        adapter.setOnItemClickBlock { _, position, _ ->
            FSeriesFenceDetailFragment::class.java.newInstance().apply {
                arguments = bundleOf("arg1" to JsonKit.parseToJson(fenceInfoList[position]))
            }.also {
                startForResult(it, requestCodeX)
            }
        }
    }

    override fun doExtra() {
        refreshFenceList()
    }

    /**
     * Shared by the detail and setting screens, so an OK result from either one triggers a reload.
     */
    private val requestCodeX = 444
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (requestCode == requestCodeX && resultCode == Activity.RESULT_OK) {
            refreshFenceList()
        }
    }

    private fun refreshFenceList() {
        // The lambdas after the request show and dismiss a progress dialog around it.
        rxLifeScope.execute({
            // Without a stored user, the request is skipped and nothing changes on screen.
            val user = UserConfigMMKV.getUser() ?: return@execute
            // without a family member id the fences of the logged-in user are listed
            val userId = familyUserId.ifEmpty { user.uid }
            val param = HashMap<String, Any?>().apply {
                put("familyUserId", userId)
                put("mainUserId", user.uid)
            }
            // Encrypted GET with the "decrypt" header and the decoder enabled; the body is parsed
            // into a list of fences by FenceListParser.
            fenceInfoList = RxHttp.getEncrypt("/geography/fence/list/by/user")
                .addAll(param)
                .addHeader("decrypt", "1")
                .setDecoderEnabled(true)
                .toParser(FenceListParser())
                .await()
            // An empty result shows the placeholder; otherwise the list is shown and filled.
            if (fenceInfoList.isEmpty()) {
                loadService.showCallback(HealthDataNoContentCallback::class.java)
            } else {
                loadService.showSuccess()
                adapter.setData(fenceInfoList)
            }
        }, null, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }

    fun openMapView() {
        FSeriesFenceSettingFragment::class.java.newInstance().apply {
            // Passes the family user id on, which may be empty, to the setting screen.
            arguments = bundleOf("arg1" to this@FSeriesLocationFenceFragment.familyUserId)
        }.also {
            startForResult(it, requestCodeX)
        }
    }

    fun onPermissionDenied() {
        ToastKit.show(R.string.lack_of_needed_permission)
    }

    /**
     * Only the GPS provider is checked, so network-based location alone does not allow adding a
     * fence.
     */
    private fun isGpsEnable(): Boolean {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the dispatcher's two-argument overload, which acts only on its own
        // request code.
        onRequestPermissionsResult(requestCode, grantResults)
    }
}
