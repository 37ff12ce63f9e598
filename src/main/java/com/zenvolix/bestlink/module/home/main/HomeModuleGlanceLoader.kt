/*
 * Loads the health card summary for the selected family member and passes it to the fragment's
 * module adapter. It reads the user and family id from UserConfigMMKV and builds one parameter
 * map. The map then either feeds a cache-only read or a network request that falls back to the
 * cache.
 */
package com.zenvolix.bestlink.module.home.main

import com.zenvolix.bestlink.entity.CardModule
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.getCacheOnly
import com.jstudio.jkit.JsonKit
import kotlinx.coroutines.CoroutineScope
import rxhttp.async
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

suspend fun CoroutineScope.loadHomeModuleGlance(fetchCache: Boolean, fragment: HomeFragment){
    // If there is no user or no selected family, the function returns before the adapter is
    // touched.
    val user = UserConfigMMKV.user ?: return
    val selectedFamilyId = UserConfigMMKV.selectedFamilyId ?: return
    val params = HashMap<String, Any>()
    params["fetchHealth"] = true
    params["visible"] = 1
    params["mainUserId"] = user.uid
    params["familyUserId"] = selectedFamilyId
    val list: List<CardModule>? = if (fetchCache) {
        // 仅从缓存读取数据
        getCacheOnly("/user/home/getHealthCardsSummary", params)
            .toParser(CardModuleResultArrayParser())
            .tryAwait()
    } else {
        val cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        val url = "/user/home/getHealthCardsSummary"
        RxHttp.getEncrypt(url).apply {
            setCacheMode(cacheMode)
            // The network branch uses the URL plus the JSON-encoded parameters as its cache key,
            // so each family id gets its own cached entry.
            setCacheKey(url + "?json=" + JsonKit.parseToJson(params))
            addAll(params)
        }.addHeader("decrypt", "1")                      //添加解码标记
            .setDecoderEnabled(true)         //对结果进行解码
            .toParser(CardModuleListParser())
            .async(this)
            .tryAwait()
    }
    // A failed request makes tryAwait yield null in either branch, and setData receives that null.
    fragment.moduleAdapter.setData(list)
}
