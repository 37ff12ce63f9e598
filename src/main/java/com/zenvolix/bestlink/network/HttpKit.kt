/*
 * Builds RxHttp GET, POST, PUT and DELETE requests from a path and parameters, and returns either
 * the unsent builder or a reply parsed into ResultBodyData, a bare value or a list, awaited now or
 * as a Deferred. Each helper picks an encrypting or plain builder and, when caching is asked for,
 * sets a cache mode and a key made of the path plus the JSON of the params. It then adds the
 * params, sends a "decrypt" header of "1" or "0" and turns the result decoder on or off to match
 * enableEncrypt. HttpKit.initialize installs the cache directory, the decoder and the common
 * headers that these helpers rely on. encrypt and the private decrypt share one lazily built AES
 * key, so text from one can be read by the other.
 */
package com.zenvolix.bestlink.network

import android.content.Context
import android.util.Base64
import com.zenvolix.bestlink.BuildConfig
import com.zenvolix.bestlink.mmkv.AppConfigMMKV
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.jstudio.jkit.JsonKit
import java.io.File
import java.security.MessageDigest
import java.util.HashMap
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import rxhttp.RxHttpPlugins
import rxhttp.async
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.RxHttpJsonParam
import rxhttp.wrapper.param.RxHttpNoBodyParam

/**
 * post Json 请求的含参方法
 *
 * @param method 请求路径
 * @param params 请求参数
 * @return RxHttpJsonParam
 */
inline fun postRequest(method: String, params: Any, enableEncrypt: Boolean = true, enableCache: Boolean = false, cacheMode: CacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE): RxHttpJsonParam {
    //body加密
    val requestParam =
        if (enableEncrypt) RxHttp.postEncryptJson(method) else RxHttp.postJson(method)
    // The params are serialized once and used both as the body and in the cache key. If they
    // serialize to {"id":5} for method "user/info", the key is "user/info?json={"id":5}", so equal
    // params on the same path hit the same entry.
    val paramsJson = JsonKit.parseToJson(params)
    // Without enableCache no cache mode or key is set here, and cacheMode is ignored.
    if (enableCache) {
        requestParam.setCacheMode(cacheMode)
        requestParam.setCacheKey(method + "?json=" + paramsJson)
    }
    // The header and the decoder flag both follow enableEncrypt, so the server is told whether the
    // body is encrypted and the client decodes the reply only in that case.
    requestParam
        .addAll(paramsJson).addHeader("decrypt", if (enableEncrypt) "1" else "0")
        .setDecoderEnabled(enableEncrypt)//body解密
    // The request is not sent; the caller attaches its own parser and runs it.
    return requestParam
}

/**
 * Uses the JSON-array builders, so params should serialize to a JSON array rather than an object.
 */
suspend inline fun <reified T> postJsonArrayForResult(method: String, params: Any, enableEncrypt: Boolean = true, enableCache: Boolean = false, cacheMode: CacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE): ResultBodyData<T> {
    //body加密
    val requestParam =
        if (enableEncrypt) RxHttp.postEncryptJsonArray(method) else RxHttp.postJsonArray(method)
    val paramsJson = JsonKit.parseToJson(params)
    if (enableCache) {
        requestParam.setCacheMode(cacheMode)
        requestParam.setCacheKey(method + "?json=" + paramsJson)
    }
    requestParam
        .addAll(paramsJson).addHeader("decrypt", if (enableEncrypt) "1" else "0")
        .setDecoderEnabled(enableEncrypt)//body解密
    // The anonymous subclass is created in the inlined body where T is reified, so its generic
    // superclass records the concrete T for the parser to read at runtime.
    return requestParam.toParser(object : BodyParser<T>() {}).await()
}


/**
 * Returns the whole reply envelope, not just its payload.
 */
suspend inline fun <reified T> postForResult(method: String, params: Any, enableEncrypt: Boolean = true, enableCache: Boolean = false, cacheMode: CacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE): ResultBodyData<T> {
    //body加密
    val requestParam =
        if (enableEncrypt) RxHttp.postEncryptJson(method) else RxHttp.postJson(method)
    val paramsJson = JsonKit.parseToJson(params)
    if (enableCache) {
        requestParam.setCacheMode(cacheMode)
        requestParam.setCacheKey(method + "?json=" + paramsJson)
    }
    requestParam
        .addAll(paramsJson).addHeader("decrypt", if (enableEncrypt) "1" else "0")
        .setDecoderEnabled(enableEncrypt)//body解密
    return requestParam.toParser(object : BodyParser<T>() {}).await()
}

/**
 * Same request as postForResult, but BodyDataParser returns only the typed payload.
 */
suspend inline fun <reified T> postForData(method: String, params: Any, enableEncrypt: Boolean = true, enableCache: Boolean = false, cacheMode: CacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE): T {
    //body加密
    val requestParam =
        if (enableEncrypt) RxHttp.postEncryptJson(method) else RxHttp.postJson(method)
    val paramsJson = JsonKit.parseToJson(params)
    if (enableCache) {
        requestParam.setCacheMode(cacheMode)
        requestParam.setCacheKey(method + "?json=" + paramsJson)
    }
    requestParam
        .addAll(paramsJson).addHeader("decrypt", if (enableEncrypt) "1" else "0")
        .setDecoderEnabled(enableEncrypt)//body解密
    return requestParam.toParser(object : BodyDataParser<T>() {}).await()
}

/**
 * Same request as postForResult, but BodyArrayParser returns the payload as List<T>.
 */
suspend inline fun <reified T> postForList(method: String, params: Any, enableEncrypt: Boolean = true, enableCache: Boolean = false, cacheMode: CacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE): List<T> {
    //body加密
    val requestParam =
        if (enableEncrypt) RxHttp.postEncryptJson(method) else RxHttp.postJson(method)
    val paramsJson = JsonKit.parseToJson(params)
    if (enableCache) {
        requestParam.setCacheMode(cacheMode)
        requestParam.setCacheKey(method + "?json=" + paramsJson)
    }
    requestParam
        .addAll(paramsJson).addHeader("decrypt", if (enableEncrypt) "1" else "0")
        .setDecoderEnabled(enableEncrypt)//body解密
    return requestParam.toParser(object : BodyArrayParser<T>() {}).await()
}

/**
 * async(this) starts the request in the receiving scope and returns at once; the result or its
 * exception comes out when the Deferred is awaited.
 */
suspend inline fun <reified T> CoroutineScope.postForResultAsync(method: String, params: Any, enableEncrypt: Boolean = true, enableCache: Boolean = false, cacheMode: CacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE): Deferred<ResultBodyData<T>> {
    //body加密
    var request =
        if (enableEncrypt) RxHttp.postEncryptJson(method) else RxHttp.postJson(method)
    val paramsJson = JsonKit.parseToJson(params)
    if (enableCache) {
        request.setCacheMode(cacheMode)
        request.setCacheKey(method + "?json=" + paramsJson)
    }
    request
        .addAll(paramsJson).addHeader("decrypt", if (enableEncrypt) "1" else "0")
        .setDecoderEnabled(enableEncrypt)//body解密
    return request.toParser(object : BodyParser<T>() {}).async(this)
}

/**
 * Deferred form of postForData: the payload is parsed as T.
 */
suspend inline fun <reified T> CoroutineScope.postForDataAsync(method: String, params: Any, enableEncrypt: Boolean = true, enableCache: Boolean = false, cacheMode: CacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE): Deferred<T> {
    //body加密
    var request =
        if (enableEncrypt) RxHttp.postEncryptJson(method) else RxHttp.postJson(method)
    val paramsJson = JsonKit.parseToJson(params)
    if (enableCache) {
        request.setCacheMode(cacheMode)
        request.setCacheKey(method + "?json=" + paramsJson)
    }
    request
        .addAll(JsonKit.parseToJson(params)).addHeader("decrypt", if (enableEncrypt) "1" else "0")
        .setDecoderEnabled(enableEncrypt)//body解密
    return request.toParser(object : BodyDataParser<T>() {}).async(this)
}

/**
 * Deferred form of postForList: the payload is parsed as List<T>.
 */
suspend inline fun <reified T> CoroutineScope.postForListAsync(method: String, params: Any, enableEncrypt: Boolean = true, enableCache: Boolean = false, cacheMode: CacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE): Deferred<List<T>> {
    //body加密
    var request =
        if (enableEncrypt) RxHttp.postEncryptJson(method) else RxHttp.postJson(method)
    val paramsJson = JsonKit.parseToJson(params)
    if (enableCache) {
        request.setCacheMode(cacheMode)
        request.setCacheKey(method + "?json=" + paramsJson)
    }
    request
        .addAll(paramsJson).addHeader("decrypt", if (enableEncrypt) "1" else "0")
        .setDecoderEnabled(enableEncrypt)//body解密
    return request.toParser(object : BodyArrayParser<T>() {}).async(this)
}

/**
 * 表单提交 + 文件上传
 */
suspend inline fun <reified T> postForm(method: String, file: File, params: Map<String, Any?>, enableEncrypt: Boolean = false, enableCache: Boolean = false, cacheMode: CacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE): ResultBodyData<T> {
    // Unlike the JSON helpers, encryption is off by default here.
    val requestParam =
        if (enableEncrypt) RxHttp.postEncryptForm(method) else RxHttp.postForm(method)
    // The map's JSON feeds only the cache key; the map itself goes into the form.
    val paramsJson = JsonKit.parseToJson(params)
    if (enableCache) {
        requestParam.setCacheMode(cacheMode)
        requestParam.setCacheKey(method + "?json=" + paramsJson)
    }
    // Each map entry becomes a form field, and the file is sent under the part name "file".
    requestParam
        .addAll(params)
        .addFile("file", file)
        .addHeader("decrypt", if (enableEncrypt) "1" else "0")
        .setDecoderEnabled(enableEncrypt)//body解密
    return requestParam.toParser(object : BodyParser<T>() {}).await()
}

/**
 * Reads only from the cache and always uses the encrypting GET builder. Its key has the same
 * format as the GET helpers below, so an entry stored by getResult(method, params, enableCache =
 * true) with params that serialize the same is found here.
 */
inline fun getCacheOnly(method: String, params: Map<String, Any?>): RxHttpNoBodyParam {
    //body加密
    val requestParam = RxHttp.getEncrypt(method)
    requestParam.setCacheMode(CacheMode.ONLY_CACHE)
    requestParam.setCacheKey(method + "?json=" + JsonKit.parseToJson(params))
    requestParam.addAll(params)
    return requestParam
}

/**
 * get 请求带URL参数的方法
 *
 * @param method 请求路径
 * @param params 请求路径后带的参数
 * @param enableEncrypt 是否加密请求
 * @return RxHttpNoBodyParam
</P> */
inline fun getRequest(method: String, params: Map<String, Any?>, enableEncrypt: Boolean = true, enableCache: Boolean = false, cacheMode: CacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE): RxHttpNoBodyParam {
    // The GET helpers take a map; RxHttp adds its entries as query parameters.
    val requestParam = if (enableEncrypt) RxHttp.getEncrypt(method) else RxHttp.get(method)
    if (enableCache) {
        requestParam.setCacheMode(cacheMode)
        requestParam.setCacheKey(method + "?json=" + JsonKit.parseToJson(params))
    }
    // Returns the unsent builder with the params, the decrypt header and the decoder flag already
    // set.
    return requestParam.addAll(params).addHeader("decrypt", if (enableEncrypt) "1" else "0")
        .setDecoderEnabled(enableEncrypt)//body解密
}

/**
 * Awaits the request and returns the whole envelope.
 */
suspend inline fun <reified T> getResult(method: String, params: HashMap<String, Any?>, enableEncrypt: Boolean = true, enableCache: Boolean = false, cacheMode: CacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE): ResultBodyData<T> {
    //body加密
    val requestParam = if (enableEncrypt) RxHttp.getEncrypt(method) else RxHttp.get(method)
    if (enableCache) {
        requestParam.setCacheMode(cacheMode)
        requestParam.setCacheKey(method + "?json=" + JsonKit.parseToJson(params))
    }
    requestParam
        .addAll(params).addHeader("decrypt", if (enableEncrypt) "1" else "0")
        .setDecoderEnabled(enableEncrypt)//body解密
    return requestParam.toParser(object : BodyParser<T>() {}).await()
}

/**
 * Awaits the request and returns only the payload, parsed as T.
 */
suspend inline fun <reified T> getData(method: String, params: HashMap<String, Any?>, enableEncrypt: Boolean = true, enableCache: Boolean = false, cacheMode: CacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE): T {
    //body加密
    val requestParam = if (enableEncrypt) RxHttp.getEncrypt(method) else RxHttp.get(method)
    if (enableCache) {
        requestParam.setCacheMode(cacheMode)
        requestParam.setCacheKey(method + "?json=" + JsonKit.parseToJson(params))
    }
    requestParam
        .addAll(params).addHeader("decrypt", if (enableEncrypt) "1" else "0")
        .setDecoderEnabled(enableEncrypt)//body解密
    return requestParam.toParser(object : BodyDataParser<T>() {}).await()
}

/**
 * Awaits the request and returns the payload as List<T>.
 */
suspend inline fun <reified T> getList(method: String, params: HashMap<String, Any?>, enableEncrypt: Boolean = true, enableCache: Boolean = false, cacheMode: CacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE): List<T> {
    //body加密
    val requestParam = if (enableEncrypt) RxHttp.getEncrypt(method) else RxHttp.get(method)
    if (enableCache) {
        requestParam.setCacheMode(cacheMode)
        requestParam.setCacheKey(method + "?json=" + JsonKit.parseToJson(params))
    }
    requestParam
        .addAll(params).addHeader("decrypt", if (enableEncrypt) "1" else "0")
        .setDecoderEnabled(enableEncrypt)//body解密
    return requestParam.toParser(object : BodyArrayParser<T>() {}).await()
}

/**
 * Deferred form of getResult, run in the receiving scope.
 */
suspend inline fun <reified T> CoroutineScope.getResultAsync(method: String, params: HashMap<String, Any?>, enableEncrypt: Boolean = true, enableCache: Boolean = false, cacheMode: CacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE): Deferred<ResultBodyData<T>> {
    //body加密
    val requestParam = if (enableEncrypt) RxHttp.getEncrypt(method) else RxHttp.get(method)
    if (enableCache) {
        requestParam.setCacheMode(cacheMode)
        requestParam.setCacheKey(method + "?json=" + JsonKit.parseToJson(params))
    }
    requestParam
        .addAll(params).addHeader("decrypt", if (enableEncrypt) "1" else "0")
        .setDecoderEnabled(enableEncrypt)//body解密
    return requestParam.toParser(object : BodyParser<T>() {}).async(this)
}

/**
 * Deferred form of getData, run in the receiving scope.
 */
suspend inline fun <reified T> CoroutineScope.getDataAsync(method: String, params: HashMap<String, Any?>, enableEncrypt: Boolean = true, enableCache: Boolean = false, cacheMode: CacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE): Deferred<T> {
    //body加密
    val requestParam = if (enableEncrypt) RxHttp.getEncrypt(method) else RxHttp.get(method)
    if (enableCache) {
        requestParam.setCacheMode(cacheMode)
        requestParam.setCacheKey(method + "?json=" + JsonKit.parseToJson(params))
    }
    requestParam
        .addAll(params).addHeader("decrypt", if (enableEncrypt) "1" else "0")
        .setDecoderEnabled(enableEncrypt)//body解密
    return requestParam.toParser(object : BodyDataParser<T>() {}).async(this)
}

/**
 * Deferred form of getList, run in the receiving scope.
 */
suspend inline fun <reified T> CoroutineScope.getListAsync(method: String, params: HashMap<String, Any?>, enableEncrypt: Boolean = true, enableCache: Boolean = false, cacheMode: CacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE): Deferred<List<T>> {
    //body加密
    val requestParam = if (enableEncrypt) RxHttp.getEncrypt(method) else RxHttp.get(method)
    if (enableCache) {
        requestParam.setCacheMode(cacheMode)
        requestParam.setCacheKey(method + "?json=" + JsonKit.parseToJson(params))
    }
    requestParam
        .addAll(params).addHeader("decrypt", if (enableEncrypt) "1" else "0")
        .setDecoderEnabled(enableEncrypt)//body解密
    return requestParam.toParser(object : BodyArrayParser<T>() {}).async(this)
}

/**
 * delete 请求带URL参数的方法
 *
 * @param method 请求路径
 * @param params 请求路径后带的参数
 * @param     enableEncrypt 是否加密请求
 * @return RxHttpJsonParam
</P> */
inline fun deleteRequest(method: String, params: HashMap<String, Any?>, enableEncrypt: Boolean = true): RxHttpJsonParam {
    // The DELETE and PUT helpers take no cache options; the map entries become fields of the JSON
    // body.
    return (if (enableEncrypt) RxHttp.deleteEncrypt(method) else RxHttp.deleteJson(method)).addAll(
        params
    )
        .addHeader("decrypt", if (enableEncrypt) "1" else "0")
        .setDecoderEnabled(enableEncrypt)//body解密

}

/**
 * Sends the DELETE and awaits the whole envelope.
 */
suspend inline fun <reified T> deleteForResult(method: String, params: HashMap<String, Any?>, enableEncrypt: Boolean = true): ResultBodyData<T> {
    return (if (enableEncrypt) RxHttp.deleteEncrypt(method) else RxHttp.deleteJson(method))
        .addAll(params).addHeader("decrypt", if (enableEncrypt) "1" else "0")
        .setDecoderEnabled(enableEncrypt)//body解密
        .toParser(object : BodyParser<T>() {}).await()
}

/**
 * Deferred form of deleteForResult; the request starts in the receiving scope.
 */
suspend inline fun <reified T> CoroutineScope.deleteForResultAsync(method: String, params: HashMap<String, Any?>, enableEncrypt: Boolean = true): Deferred<ResultBodyData<T>> {
    return (if (enableEncrypt) RxHttp.deleteEncrypt(method) else RxHttp.deleteJson(method))
        .addAll(params).addHeader("decrypt", if (enableEncrypt) "1" else "0")
        .setDecoderEnabled(enableEncrypt)//body解密
        .toParser(object : BodyParser<T>() {}).async(this)
}

/**
 * delete 请求带Json 的方法
 *
 * @param method 请求路径
 * @param params 请求参数
 * @return ResultBodyData
</P> */
suspend inline fun <reified T> deleteJsonArrayForResult(method: String,  params: Any): ResultBodyData<T> {
    // Always unencrypted: the header is "0" and the decoder is off, so the reply is parsed as it
    // arrives.
    return RxHttp.deleteJsonArray(method)
        .addAll(JsonKit.parseToJson(params))
        .addHeader("decrypt", "0")
        .setDecoderEnabled(false)//body解密
        .toParser(object : BodyParser<T>() {}).await()
}

/**
 * PUT 请求带URL参数的方法
 *
 * @param method 请求路径
 * @param params 请求路径后带的参数
 * @param     enableEncrypt 是否加密请求
 * @return RxHttpJsonParam
</P> */
inline fun putRequest(method: String, params: HashMap<String, Any?>, enableEncrypt: Boolean = true): RxHttpJsonParam {
    // Returns the unsent PUT builder with the params, the header and the decoder flag set.
    return (if (enableEncrypt) RxHttp.putEncrypt(method) else RxHttp.putJson(method)).addAll(params)
        .addHeader("decrypt", if (enableEncrypt) "1" else "0")
        .setDecoderEnabled(enableEncrypt)//body解密
}

/**
 * Sends the PUT and awaits the whole envelope.
 */
suspend inline fun <reified T> putForResult(method: String, params: HashMap<String, Any?>, enableEncrypt: Boolean = true): ResultBodyData<T> {
    return (if (enableEncrypt) RxHttp.putEncrypt(method) else RxHttp.putJson(method))
        .addAll(params).addHeader("decrypt", if (enableEncrypt) "1" else "0")
        .setDecoderEnabled(enableEncrypt)//body解密
        .toParser(object : BodyParser<T>() {}).await()
}

/**
 * Deferred form of putForResult; the request starts in the receiving scope.
 */
suspend inline fun <reified T> CoroutineScope.putForResultAsync(method: String, params: HashMap<String, Any?>, enableEncrypt: Boolean = true): Deferred<ResultBodyData<T>> {
    return (if (enableEncrypt) RxHttp.putEncrypt(method) else RxHttp.putJson(method))
        .addAll(params).addHeader("decrypt", if (enableEncrypt) "1" else "0")
        .setDecoderEnabled(enableEncrypt)//body解密
        .toParser(object : BodyParser<T>() {}).async(this)
}

/**
 * RxHttp set-up and the transport cipher: AES/ECB/PKCS5Padding, key = MD5 of BuildConfig.APP_SECRET,
 * cipher text as URL-safe Base64 without padding or line breaks.
 */
object HttpKit {
    /**
     * encrypt and decrypt use the same flags, so the unpadded URL-safe text made by one decodes in
     * the other.
     */
    private const val BASE64_FLAGS = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    /**
     * An MD5 digest is 16 bytes, so this is an AES-128 key. It is built on first use and then
     * reused by every cipher.
     */
    private val key by lazy { SecretKeySpec(MessageDigest.getInstance("MD5").digest(BuildConfig.APP_SECRET.toByteArray()), "AES") }

    /**
     * Read once when the object is created and sent as the "version" header.
     */
    val appVersionName: String = BuildConfig.VERSION_NAME

    /** The system's country, e.g. "US". */
    val currentCountry: String get() = Locale.getDefault().country

    /** The app's language (AppConfigMMKV.languageSetting, -1 = the system's), e.g. "EN" or "ZH". */
    val currentLanguage: String
        get() = when (AppConfigMMKV.languageSetting) {
            // Settings 0 and 1 both give "ZH"; any value not listed here falls back to the system
            // language, upper-cased.
            0, 1 -> "ZH"
            2 -> "EN"
            else -> Locale.getDefault().language.uppercase()
        }

    /**
     * The @Param classes and the @DefaultDomain field are registered, replies are decoded unless a
     * request turns that off, and every request carries the common headers unless it turns assembly off.
     */
    fun initialize(context: Context) {
        // Registers the class Api.Url and the six encrypting param classes.
        RxHttp.scan(
            Api.Url::class.java, GetEncryptParam::class.java, DeleteEncryptParam::class.java, PostEncryptJsonParam::class.java,
            PostEncryptJsonArrayParam::class.java, PostEncryptFormParam::class.java, PutEncryptParam::class.java
        )
        // Cached replies are kept in a "RxHttpCache" folder under the app's cache directory. The
        // decoder runs only on requests that enabled it with setDecoderEnabled(true).
        RxHttpPlugins.setCache(File(context.cacheDir, "RxHttpCache"))
            .setResultDecoder(::decrypt)
            .setOnParamAssembly {
                // The hook runs as each request is assembled, so country, language and token are
                // read again for every request and reflect changes made since the last one.
                it.addHeader("appId", BuildConfig.APP_ID)
                it.addHeader("appSecret", BuildConfig.APP_SECRET)
                it.addHeader("country", currentCountry)
                it.addHeader("deviceFlag", "e")
                it.addHeader("lang", currentLanguage)
                it.addHeader("version", appVersionName)
                // The token header is added only when a stored user has a non-null token;
                // otherwise requests go without it.
                UserConfigMMKV.getUser()?.token?.let { token -> it.addHeader("token", token) }
            }
    }

    /**
     * The text's UTF-8 bytes are encrypted. With PKCS5 padding, a 5-byte text fills one 16-byte
     * block, and 16 bytes become 22 Base64 characters with no padding.
     */
    fun encrypt(text: String): String = Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(text.toByteArray()), BASE64_FLAGS)

    /**
     * trim drops whitespace around the reply before decoding. Invalid Base64 throws
     * IllegalArgumentException, and a wrong key or damaged data throws from doFinal.
     */
    private fun decrypt(text: String) = String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text.trim(), BASE64_FLAGS)))

    /**
     * A new Cipher is made on every call, because a Cipher holds state and is not safe to share
     * between threads; only the key is shared.
     */
    private fun cipher(mode: Int) = Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(mode, key) }
}
