/*
 * Loads one page of devices from an encrypted GET endpoint, with an optional cache fallback when
 * the network fails, and applies the result to the adapter, the load state and the refresh layout.
 */
package com.zenvolix.bestlink.module.connect

import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.loadsir.ListEmptyCallback
import com.zenvolix.bestlink.network.BodyArrayParser
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.loadinglayout.LoadService
import com.scwang.smart.refresh.layout.api.RefreshLayout
import kotlin.jvm.internal.Ref
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

suspend fun refreshDeviceList(
    params: HashMap<String, Any?>, wantPageSize: Int, url: String,
    enableCache: Boolean, hasLoadSuccess: Ref.BooleanRef,
    adapter: ListAdapter<PlatformSupportDevice>, loadService: LoadService<Any>, refreshLayout: RefreshLayout,
) {
    // Set before the cache key is built, so the key covers the page size too.
    params["pageSize"] = wantPageSize
    val param = RxHttp.getEncrypt(url)
        .run {
            if (enableCache) {
                setCacheMode(CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                setCacheKey("$url?json=${JsonKit.parseToJson(params)}")
            }
            this
        }
        .addAll(params)
        .addHeader("decrypt", "1")
        .setDecoderEnabled(true)

    val list = param.toParser<List<PlatformSupportDevice>>(object : BodyArrayParser<PlatformSupportDevice>() {})
        .await()

    // Flags success for the caller; if await throws, none of the steps below run.
    hasLoadSuccess.element = true
    adapter.setData(list)
    if (list.isNullOrEmpty()) {
        loadService.showCallback(ListEmptyCallback::class.java)
    } else {
        loadService.showSuccess()
    }
    // With wantPageSize 20, a 20-item page enables load-more, while 7 items disable it and mark no
    // more data.
    refreshLayout.setEnableLoadMore(list.size == wantPageSize)
    refreshLayout.setNoMoreData(list.size != wantPageSize)
}
