/*
 * Shows the devices the platform supports as a two-column grid, split into a 4G section and a
 * bluetooth section, and opens the pairing or scan screen for the tapped device. initialize
 * creates the adapter, grid and LoadSir wrapper. bindEvent then attaches listeners to them, so it
 * must run after initialize or the lateinit fields throw. doExtra fetches the list from
 * /client/device/list, passes it to DeviceListAdapter.setData and switches the view between
 * loading, empty, error and success. Pull-to-refresh and the retry callback both call doExtra
 * again, and the adapter reports taps through onItemClickBlock.
 */
package com.zenvolix.bestlink.module.connect

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.HandleScanResultCommonFragment
import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.image.ImageKit
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.loadsir.ListErrorCallback
import com.zenvolix.bestlink.loadsir.ListLoadingCallback
import com.zenvolix.bestlink.module.connect.aSeries.ASeriesScanFragment
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesPairFragment
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesScanFragment
import com.zenvolix.bestlink.module.connect.kSeries.KSeriesPairFragment
import com.zenvolix.bestlink.module.connect.sSeries.SSeriesScanFragment
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.network.getErrorMsg
import com.zenvolix.bestlink.tools.SectionedRecyclerViewAdapter
import com.zenvolix.bestlink.tools.SectionedSpanSizeLookup
import com.zenvolix.bestlink.tools.setListRetry
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.loadinglayout.LoadService
import com.jstudio.loadinglayout.LoadSir
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.RxHttpNoBodyParam

class SupportedDeviceFragment : HandleScanResultCommonFragment() {
    override fun setViewLayout(): Int = R.layout.fragment_support_device

    /**
     * Swaps the refresh layout's content between loading, empty, error and success views; assigned
     * in initialize.
     */
    private lateinit var loadService: LoadService<Any>
    private lateinit var adapter: DeviceListAdapter

    override fun initialize() {
        setAppBarTitle(R.string.add_new_device)
        setAppBarOptionButton(R.drawable.ic_qr_code_scanner)

        adapter = DeviceListAdapter(supportActivity, this)
        val layoutManager = GridLayoutManager(_mActivity, 2)
        layoutManager.spanSizeLookup = SectionedSpanSizeLookup(adapter, layoutManager)
        requireView().findViewById<RecyclerView>(R.id.deviceList).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.deviceList).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.deviceList).adapter = adapter

        loadService = LoadSir.getDefault().register(requireView().findViewById<View>(R.id.refreshLayout))
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }

        requireView().findViewById<View>(R.id.collapseAppBarRightButton).setOnClickListener{
            // Opens QR scanning and finishes the host activity, so leaving the scanner does not
            // come back to this list.
            DeviceScanQRCodeActivity.scanAndBindDirectly(supportActivity)
            supportActivity.finish()
        }

        loadService.setListRetry{
            doExtra()
        }

        // Copies duid into deviceDuid before routing, so the started screen gets the device with
        // deviceDuid filled in; a null duid makes the tap do nothing.
        adapter.onItemClickBlock = {
            it.deviceDuid = it.duid
            if (it.deviceDuid != null) {
                // Only these five product strings lead anywhere, and any other product makes the
                // tap a no-op. Each target gets the whole device under "arg1", which bundleOf
                // accepts only if the entity is a type a Bundle can hold.
                when (it.product) {
                    "k9l" -> start(KSeriesPairFragment().apply { arguments = bundleOf("arg1" to it) })
                    "bestlink-a" -> start(ASeriesScanFragment().apply { arguments = bundleOf("arg1" to it) })
                    "bestlink-f" -> start(FSeriesPairFragment().apply { arguments = bundleOf("arg1" to it) })
                    "bestlink-g" -> start(GSeriesScanFragment().apply { arguments = bundleOf("arg1" to it) })
                    "bestlink-s" -> start(SSeriesScanFragment().apply { arguments = bundleOf("arg1" to it) })
                }
            }
        }

        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            doExtra()
        }
    }

    /**
     * Requests one page of up to 30 devices inside rxLifeScope, which ties the call to the
     * fragment's lifecycle.
     */
    override fun doExtra() {
        execute(rxLifeScope, {
            val map = hashMapOf("pageSize" to 30)
            val request = (RxHttp.getEncrypt("/client/device/list") as RxHttpNoBodyParam).apply {
                // Tries the network first and returns the cached copy under the key below only
                // when the network call fails.
                setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                // The key embeds the query map as JSON, so a request with a different pageSize
                // would use a different cache entry.
                setCacheKey("/client/device/list?json=${JsonKit.parseToJson(map)}")
                addAll(map)
                addHeader("decrypt", "1")
                setDecoderEnabled(true)
            }
            val list = request.toParser(PlatformSupportDeviceParser())
                .await()

            adapter.setData(list)
            // A successful but empty response shows the empty view rather than a blank grid.
            if (list.isEmpty()) loadService.showCallback(ListEmptyCallback::class.java) else loadService.showSuccess()
            // Load-more is enabled only when a full page came back, since then more devices may
            // exist: 30 results enable it, 12 disable it.
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).setEnableLoadMore(list.size == 30)
        }, {
            // A failure shows the error view even when a list is already on screen.
            ToastKit.show(it.getErrorMsg())
            loadService.showCallback(ListErrorCallback::class.java)
        }, {
            // Shows the loading view only while nothing is listed yet, so a pull-to-refresh keeps
            // the current grid visible.
            if (adapter.itemCount == 0) loadService.showCallback(ListLoadingCallback::class.java)
        }) {
            // Stops the pull-to-refresh indicator once the call has ended.
            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        }
    }

    companion object {

        /**
         * Holds the devices as sections, each a header string resource plus its device list.
         * sectionedHeader and sectionedData share indices and change only in setData.
         */
        class DeviceListAdapter(private val context: Context, private val fragment: Fragment) :
            SectionedRecyclerViewAdapter<BaseRecyclerAdapter.Holder, BaseRecyclerAdapter.Holder, BaseRecyclerAdapter.Holder>() {
            private val sectionedData = mutableListOf<List<PlatformSupportDevice>>()
            private val sectionedHeader = mutableListOf<Int>()
            var onItemClickBlock: ((PlatformSupportDevice) -> Unit)? = null

            /**
             * Rebuilds both lists from scratch, with 4G first and bluetooth second, and adds a
             * section only when it has devices. For example, devices with protocolMode 1, 2 and 3
             * give a 4G section of two and a bluetooth section of one. With only bluetooth
             * devices, the bluetooth section becomes index 0, and null data leaves zero sections.
             */
            fun setData(data: List<PlatformSupportDevice>?) {
                sectionedData.clear()
                sectionedHeader.clear()
                data?.let {
                    // protocolMode 1 marks bluetooth devices, everything else is listed as 4G
                    val fourG = data.filter { it.protocolMode != 1 }
                    val ble = data.filter { it.protocolMode == 1 }
                    if (fourG.isNotEmpty()) {
                        sectionedHeader.add(R.string.four_g_device)
                        sectionedData.add(fourG)
                    }
                    if (ble.isNotEmpty()) {
                        sectionedHeader.add(R.string.bluetooth_device)
                        sectionedData.add(ble)
                    }
                }
                // A full refresh is used because every section position may have moved.
                notifyDataSetChanged()
            }

            override fun getSectionCount(): Int = sectionedHeader.size

            /**
             * Reports 0 items for a section index with no data instead of throwing.
             */
            override fun getItemCountForSection(section: Int): Int = sectionedData.getOrNull(section)?.size ?: 0

            override fun onCreateSectionHeaderViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerAdapter.Holder {
                val itemView = View.inflate(context, R.layout.item_rv_device_fun_group, null)
                val holder = BaseRecyclerAdapter.Holder(itemView, viewType)
                return holder
            }

            /**
             * Sections have no footers, because hasFooterInSection below reports false for every
             * section.
             */
            override fun onCreateSectionFooterViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerAdapter.Holder? = null

            override fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): BaseRecyclerAdapter.Holder {
                val itemView = View.inflate(context, R.layout.item_rv_supported_device, null)
                val holder = BaseRecyclerAdapter.Holder(itemView, viewType)
                return holder
            }

            override fun onBindSectionHeaderViewHolder(holder: BaseRecyclerAdapter.Holder, section: Int) {
                // sh is a string resource id, so setText resolves it to the localized header.
                val sh = sectionedHeader[section]
                holder.containerView.findViewById<TextView>(R.id.deviceFunGroupName).setText(sh)
            }

            override fun onBindSectionFooterViewHolder(holder: BaseRecyclerAdapter.Holder, section: Int) {}

            override fun onBindItemViewHolder(holder: BaseRecyclerAdapter.Holder, section: Int, position: Int) {
                // An index with no device returns early and leaves the holder's previous content
                // in place.
                val item = sectionedData.getOrNull(section)?.getOrNull(position) ?: return
                inflateCard(holder, item)
            }

            override fun hasFooterInSection(section: Int): Boolean = false

            private fun inflateCard(holder: BaseRecyclerAdapter.Holder, info: PlatformSupportDevice) {
                // ImageKit.with(fragment) ties the icon load to the fragment, and the placeholder
                // shows until the image arrives.
                ImageKit.loadOssUrl(ImageKit.with(fragment), info.iconPath).placeHolder().into(holder.containerView.findViewById<ImageView>(R.id.deviceImg))
                holder.containerView.findViewById<TextView>(R.id.deviceTypeName).setText(info.deviceName)
                holder.containerView.findViewById<TextView>(R.id.deviceTypeDesc).setText(info.deviceIntroduce)
                // The listener is replaced on every bind and captures this item, so a recycled
                // holder reports the device it now shows; with no onItemClickBlock set, the tap
                // does nothing.
                holder.containerView.setOnClickListener {
                    onItemClickBlock?.invoke(info)
                }
            }
        }
    }
}
