/*
 * Requests the next page of up to 10 articles for the current user, starting from lastIndex, and
 * appends the page to the fragment's article adapter.
 */
package com.zenvolix.bestlink.module.home.main

import android.view.View
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.jstudio.jkit.UIKit
import kotlinx.coroutines.CoroutineScope
import rxhttp.async
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp

 suspend fun CoroutineScope.loadMoreArticles(lastIndex: Long, fragment: HomeFragment) {
    val user = UserConfigMMKV.user ?: return
    val params = HashMap<String, Any>()

    params["uid"] = user.uid
    params["pageSize"] = 10
    params["releaseStatus"] = 0
    params["type"] = 0
    params["fieldIndex"] = lastIndex

    val cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE

    // A failed request makes tryAwait yield null, and the function returns before the button or
    // the adapter changes.
    val list = RxHttp.getEncrypt("/find/article/list/base/article")     //启用加密
        .addAll(params)
        .addHeader("decrypt", "1")                      //添加解码标记
        .setDecoderEnabled(true)         //对结果进行解码
        .toParser(GetMoreArticleListParser())
        .async(this)
        .tryAwait() ?: return

    // A page shorter than pageSize, such as 7 of 10, is treated as the last page, so the
    // more-article view is hidden.
    if(list.size < 10){
        UIKit.invisible(fragment.view?.findViewById<View>(R.id.moreArticle)!!)
    }

    fragment.articleAdapter.addData(list)
}
