package com.zenvolix.bestlink.network

import com.jstudio.jkit.JsonKit
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import rxhttp.wrapper.annotation.Param
import rxhttp.wrapper.param.FormParam
import rxhttp.wrapper.param.JsonArrayParam
import rxhttp.wrapper.param.JsonParam
import rxhttp.wrapper.param.Method

private val jsonMediaType = "application/json; charset=UTF-8".toMediaTypeOrNull()

/** The body is the cipher text of the JSON object. */
@Param(methodName = "postEncryptJson")
class PostEncryptJsonParam(url: String) : JsonParam(url, Method.POST) {
    override fun getRequestBody(): RequestBody =
        HttpKit.encrypt(JsonKit.parseToJson(bodyParam ?: HashMap<String, Any>())).toRequestBody(jsonMediaType)
}

/** The body is the cipher text of the JSON array. */
@Param(methodName = "postEncryptJsonArray")
class PostEncryptJsonArrayParam(url: String) : JsonArrayParam(url, Method.POST) {
    override fun getRequestBody(): RequestBody =
        HttpKit.encrypt(JsonKit.parseToJson(bodyParam ?: ArrayList<Any>())).toRequestBody(jsonMediaType)
}

/** Multipart uploads go plain; only the reply is decoded. */
@Param(methodName = "postEncryptForm")
class PostEncryptFormParam(url: String) : FormParam(url, Method.POST)

@Param(methodName = "putEncrypt")
class PutEncryptParam(url: String) : JsonParam(url, Method.PUT) {
    override fun getRequestBody(): RequestBody =
        HttpKit.encrypt(JsonKit.parseToJson(bodyParam ?: HashMap<String, Any>())).toRequestBody(jsonMediaType)
}
