// Stand-in for RxHttp 2.6's request params (rxhttp.wrapper.param): Method and the bases the project's
// own Param classes extend (NoBodyParam, JsonParam, JsonArrayParam, FormParam).
package rxhttp.wrapper.param

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import java.io.File
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import rxhttp.RxHttpPlugins
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.entity.KeyValuePair

/**
 * Only four methods exist here, while RxHttp's Method also has HEAD and PATCH.
 */
enum class Method { GET, POST, PUT, DELETE }

/** JSON text is read with numbers kept as written (no 1 -> 1.0 on the way back out). */
internal val GSON: Gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER).create()
private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

abstract class AbstractParam(val simpleUrl: String, val method: Method) {
    private val headers = Headers.Builder()
    private var assembled = false
    var isDecoderEnabled = true
    var isAssemblyEnabled = true
    var cacheMode = CacheMode.ONLY_NETWORK
    var cacheKey: String? = null

    val url: String get() = getHttpUrl().toString()

    open fun getHttpUrl(): HttpUrl = simpleUrl.toHttpUrl()

    open fun getRequestBody(): RequestBody? = null

    fun addHeader(key: String, value: String) {
        headers.add(key, value)
    }

    /** Adds the common params (RxHttpPlugins' assembly) once, unless turned off, and builds the request. */
    fun buildRequest(): Request {
        if (isAssemblyEnabled && !assembled) RxHttpPlugins.assembly?.invoke(this)
        assembled = true
        return Request.Builder().url(getHttpUrl()).headers(headers.build())
            .method(method.name, getRequestBody()).tag(AbstractParam::class.java, this).build()
    }
}

open class NoBodyParam(url: String, method: Method) : AbstractParam(url, method) {
    var queryParam: MutableList<KeyValuePair>? = null

    fun addAll(map: Map<String, *>) {
        val list = queryParam ?: ArrayList<KeyValuePair>().also { queryParam = it }
        map.forEach { (k, v) -> list.add(KeyValuePair(k, v)) }
    }

    override fun getHttpUrl(): HttpUrl = simpleUrl.toHttpUrl().newBuilder()
        .apply { queryParam?.forEach { addQueryParameter(it.key, it.value?.toString()) } }.build()
}

open class JsonParam(url: String, method: Method) : AbstractParam(url, method) {
    var bodyParam: MutableMap<String, Any?>? = null

    fun addAll(map: Map<String, *>) {
        (bodyParam ?: LinkedHashMap<String, Any?>().also { bodyParam = it }).putAll(map)
    }

    /** A JSON object text. */
    @Suppress("UNCHECKED_CAST")
    fun addAll(json: String) = addAll(GSON.fromJson(json, Map::class.java) as Map<String, *>)

    override fun getRequestBody(): RequestBody = GSON.toJson(bodyParam ?: emptyMap<String, Any?>()).toRequestBody(JSON_TYPE)
}

open class JsonArrayParam(url: String, method: Method) : AbstractParam(url, method) {
    var bodyParam: MutableList<Any?>? = null

    /** A JSON array text adds its elements; any other JSON value is added as one element. */
    fun addAll(json: String) {
        val list = bodyParam ?: ArrayList<Any?>().also { bodyParam = it }
        val value = GSON.fromJson(json, Any::class.java)
        if (value is List<*>) list.addAll(value) else list.add(value)
    }

    override fun getRequestBody(): RequestBody = GSON.toJson(bodyParam ?: emptyList<Any?>()).toRequestBody(JSON_TYPE)
}

/** Sent as multipart/form-data; null values are left out. */
open class FormParam(url: String, method: Method) : AbstractParam(url, method) {
    private val parts = ArrayList<KeyValuePair>()

    fun addAll(map: Map<String, *>) {
        map.forEach { (k, v) -> if (v != null) parts.add(KeyValuePair(k, v)) }
    }

    fun addFile(key: String, file: File) {
        parts.add(KeyValuePair(key, file))
    }

    /**
     * This stub builds a multipart body even when no file was added, while RxHttp's FormParam
     * sends a URL-encoded form unless it is set to multipart or given a file.
     */
    override fun getRequestBody(): RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
        parts.forEach { (it.value as? File)?.let { f -> addFormDataPart(it.key, f.name, f.asRequestBody()) } ?: addFormDataPart(it.key, it.value.toString()) }
    }.build()
}
