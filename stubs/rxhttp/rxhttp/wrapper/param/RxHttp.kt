// Stand-in for the RxHttp class that RxHttp 2.6's annotation processor generates (no processor here):
// the factory methods the app calls, including those its @Param classes name, and the request wrappers
// RxHttpNoBodyParam / RxHttpJsonParam / RxHttpJsonArrayParam / RxHttpFormParam. Sending is done by OkHttp.
package rxhttp.wrapper.param

import java.io.File
import java.io.IOException
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import rxhttp.RxHttpPlugins
import rxhttp.wrapper.annotation.DefaultDomain
import rxhttp.wrapper.annotation.Param
import rxhttp.wrapper.cahce.CacheMode

@Suppress("UNCHECKED_CAST")
abstract class RxHttp<P : AbstractParam, R : RxHttp<P, R>>(val param: P) {
    private val timeouts = LongArray(3)

    private fun self(block: () -> Unit): R {
        block()
        return this as R
    }

    fun addHeader(key: String, value: String) = self { param.addHeader(key, value) }
    fun setDecoderEnabled(enabled: Boolean) = self { param.isDecoderEnabled = enabled }
    fun setAssemblyEnabled(enabled: Boolean) = self { param.isAssemblyEnabled = enabled }
    fun setCacheMode(mode: CacheMode) = self { param.cacheMode = mode }
    fun setCacheKey(key: String) = self { param.cacheKey = key }
    fun connectTimeout(millis: Long) = self { timeouts[0] = millis }
    fun readTimeout(millis: Long) = self { timeouts[1] = millis }
    fun writeTimeout(millis: Long) = self { timeouts[2] = millis }

    /** The reply, by the cache mode: from the cache, the network, or the cache when the network fails. */
    suspend fun awaitResponse(): Response {
        val request = param.buildRequest()
        val cache = RxHttpPlugins.cacheOrNull()
        val key = param.cacheKey ?: request.url.toString()
        val mode = param.cacheMode
        if (mode == CacheMode.ONLY_CACHE || mode == CacheMode.READ_CACHE_FAILED_REQUEST_NETWORK) {
            cache?.get(request, key)?.let { return it }
            if (mode == CacheMode.ONLY_CACHE) throw IOException("Cache read failed: $key")
        }
        val response = try {
            client().newCall(request).await()
        } catch (e: IOException) {
            if (mode == CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE) cache?.get(request, key)?.let { return it }
            throw e
        }
        return if (cache != null && mode != CacheMode.ONLY_NETWORK && response.isSuccessful) cache.put(response, key) else response
    }

    private fun client() = RxHttpPlugins.client.let { c ->
        if (timeouts.all { it == 0L }) c else c.newBuilder().apply {
            if (timeouts[0] > 0) connectTimeout(timeouts[0], TimeUnit.MILLISECONDS)
            if (timeouts[1] > 0) readTimeout(timeouts[1], TimeUnit.MILLISECONDS)
            if (timeouts[2] > 0) writeTimeout(timeouts[2], TimeUnit.MILLISECONDS)
        }.build()
    }

    private suspend fun Call.await(): Response = suspendCancellableCoroutine { c ->
        c.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = c.resumeWithException(e)
            override fun onResponse(call: Call, response: Response) = c.resume(response)
        })
    }

    companion object {
        private val params = HashMap<String, Constructor<*>>()
        private var domain: Field? = null

        /**
         * Does at run time what the annotation processor does at build time: each class with @Param
         * becomes the param of the factory method it names, and a static field with @DefaultDomain is
         * read on every request and put before relative paths.
         */
        fun scan(vararg classes: Class<*>) = classes.forEach { c ->
            c.getAnnotation(Param::class.java)?.let { params[it.methodName] = c.getConstructor(String::class.java) }
            c.declaredFields.firstOrNull { it.isAnnotationPresent(DefaultDomain::class.java) }?.let { domain = it.apply { isAccessible = true } }
        }

        private fun format(url: String): String {
            if (url.startsWith("http://") || url.startsWith("https://")) return url
            val base = domain?.get(null) as String? ?: return url
            return base.trimEnd('/') + "/" + url.trimStart('/')
        }

        private fun <T> create(methodName: String, url: String): T =
            (params[methodName] ?: error("no @Param(methodName = \"$methodName\") class was scanned")).newInstance(format(url)) as T

        /**
         * Unlike RxHttp's generated factory methods, which also take vararg formatArgs and fill
         * them into the url with String.format, these take only the url.
         */
        fun get(url: String) = RxHttpNoBodyParam(NoBodyParam(format(url), Method.GET))
        fun postJson(url: String) = RxHttpJsonParam(JsonParam(format(url), Method.POST))
        fun putJson(url: String) = RxHttpJsonParam(JsonParam(format(url), Method.PUT))
        fun deleteJson(url: String) = RxHttpJsonParam(JsonParam(format(url), Method.DELETE))
        fun postJsonArray(url: String) = RxHttpJsonArrayParam(JsonArrayParam(format(url), Method.POST))
        fun deleteJsonArray(url: String) = RxHttpJsonArrayParam(JsonArrayParam(format(url), Method.DELETE))
        fun postForm(url: String) = RxHttpFormParam(FormParam(format(url), Method.POST))

        fun getEncrypt(url: String) = RxHttpNoBodyParam(create("getEncrypt", url))
        fun deleteEncrypt(url: String) = RxHttpJsonParam(create("deleteEncrypt", url))
        fun postEncryptJson(url: String) = RxHttpJsonParam(create("postEncryptJson", url))
        fun putEncrypt(url: String) = RxHttpJsonParam(create("putEncrypt", url))
        fun postEncryptJsonArray(url: String) = RxHttpJsonArrayParam(create("postEncryptJsonArray", url))
        fun postEncryptForm(url: String) = RxHttpFormParam(create("postEncryptForm", url))
    }
}

class RxHttpNoBodyParam(param: NoBodyParam) : RxHttp<NoBodyParam, RxHttpNoBodyParam>(param) {
    fun addAll(map: Map<String, *>) = apply { param.addAll(map) }
}

class RxHttpJsonParam(param: JsonParam) : RxHttp<JsonParam, RxHttpJsonParam>(param) {
    fun addAll(map: Map<String, *>) = apply { param.addAll(map) }
    fun addAll(json: String) = apply { param.addAll(json) }
}

class RxHttpJsonArrayParam(param: JsonArrayParam) : RxHttp<JsonArrayParam, RxHttpJsonArrayParam>(param) {
    fun addAll(json: String) = apply { param.addAll(json) }
}

class RxHttpFormParam(param: FormParam) : RxHttp<FormParam, RxHttpFormParam>(param) {
    fun addAll(map: Map<String, *>) = apply { param.addAll(map) }
    fun addFile(key: String, file: File) = apply { param.addFile(key, file) }
}
