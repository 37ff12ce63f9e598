// Stand-in for RxHttp 2.6's rxhttp.wrapper.cahce: the cache modes and a disk cache of reply bodies
// (stored as received, so an encrypted reply is decoded again when read back).
package rxhttp.wrapper.cahce

import java.io.File
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.ByteString.Companion.encodeUtf8

enum class CacheMode { ONLY_NETWORK, ONLY_CACHE, READ_CACHE_FAILED_REQUEST_NETWORK, REQUEST_NETWORK_FAILED_READ_CACHE }

class InternalCache(private val dir: File) {
    private fun file(key: String) = File(dir, key.encodeUtf8().md5().hex())

    fun get(request: Request, key: String): Response? = file(key).takeIf { it.isFile }?.readBytes()?.let {
        Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
            .body(it.toResponseBody()).build()
    }

    /** Stores the reply body under key and hands back the reply with the body still readable. */
    fun put(response: Response, key: String): Response {
        val body = response.body ?: return response
        val type = body.contentType()
        val bytes = body.bytes()
        dir.mkdirs()
        file(key).writeBytes(bytes)
        return response.newBuilder().body(bytes.toResponseBody(type)).build()
    }

    fun removeAll() {
        dir.listFiles()?.forEach { it.delete() }
    }
}
