/*
 * Adds a GET request type, exposed by RxHttp's @Param as getEncrypt. It replaces the plain query
 * string with an encrypted one: query parameters are joined into key=value text, passed through
 * HttpKit.encrypt and appended after "?" to the bare URL. The steps are logged.
 */
package com.zenvolix.bestlink.network

import com.jstudio.jkit.LogKit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import rxhttp.wrapper.annotation.Param
import rxhttp.wrapper.param.Method
import rxhttp.wrapper.param.NoBodyParam

@Param(methodName = "getEncrypt")
class GetEncryptParam(url: String) : NoBodyParam(url, Method.GET) {
    override fun getHttpUrl(): HttpUrl {
        val builder = StringBuilder()
        // Pairs are joined with "&" only between entries, e.g. a=1 and b=2 give "a=1&b=2", because
        // index is compared with size - 1.
        queryParam?.forEachIndexed { index, pair ->
            builder.append(pair.key)
                .append("=")
                .append(pair.value.toString())
                .let {
                    if (queryParam!!.size - 1 > index) it.append("&")
                }
        }
        val paramsString = builder.toString()

        // The whole query string is encrypted as one unit, not per parameter.
        val encryptedParams = HttpKit.encrypt(paramsString)
        LogKit.d("REQUEST_TAG", method.name + ":" + simpleUrl)
        LogKit.d("REQUEST_TAG", "paramsString:$paramsString, encryptedParams:$encryptedParams")
        LogKit.d("REQUEST_TAG", "cacheKey:$cacheKey")

        var requestUrl = simpleUrl
        // With no query parameters the URL is sent unchanged; otherwise it becomes simpleUrl
        // followed by "?" and the encrypted text.
        if (builder.isNotEmpty()) {
            requestUrl += "?$encryptedParams"
        }
        return requestUrl.toHttpUrl()
    }
}
