/*
 * Adds a DELETE request type, exposed by RxHttp's @Param as deleteEncrypt. It serializes the body
 * parameters to JSON, passes that text through HttpKit.encrypt, and sends the result as a
 * JSON-typed body. The method, URL, plain and encrypted text and cache key are logged.
 */
package com.zenvolix.bestlink.network

import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.LogKit
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import rxhttp.wrapper.annotation.Param
import rxhttp.wrapper.param.JsonParam
import rxhttp.wrapper.param.Method
import java.util.HashMap

@Param(methodName = "deleteEncrypt")
class DeleteEncryptParam(url: String) : JsonParam(url, Method.DELETE) {
    private val jsonMediaType: MediaType? = "application/json; charset=UTF-8".toMediaTypeOrNull()
    override fun getRequestBody(): RequestBody {
        // A missing body map becomes an empty map, so an encrypted empty JSON object is still
        // sent.
        val jsonParams = JsonKit.parseToJson(this.bodyParam ?: HashMap<String, Any>())
        val encryptedParams = HttpKit.encrypt(jsonParams)
        LogKit.d("REQUEST_TAG", method.name + ":" + url)
        LogKit.d("REQUEST_TAG", "jsonParams:$jsonParams, encryptedParams:$encryptedParams")
        LogKit.d("REQUEST_TAG", "cacheKey:$cacheKey")
        // The body holds the encrypted string, not the plain JSON.
        return encryptedParams.toRequestBody(jsonMediaType)
    }
}
