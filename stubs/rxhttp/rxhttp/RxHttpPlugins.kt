// Stand-in for RxHttp 2.6's RxHttpPlugins: the shared OkHttpClient, the disk cache, the result decoder,
// the common-param assembly and cancelAll.
package rxhttp

import java.io.File
import okhttp3.OkHttpClient
import rxhttp.wrapper.cahce.InternalCache
import rxhttp.wrapper.param.AbstractParam

object RxHttpPlugins {
    var client = OkHttpClient()
        private set
    var decoder: ((String) -> String)? = null
        private set
    var assembly: ((AbstractParam) -> Unit)? = null
        private set
    private var cache: InternalCache? = null

    fun init(client: OkHttpClient) = apply { this.client = client }

    fun setCache(dir: File) = apply { cache = InternalCache(dir) }

    /** Applied to every reply body unless the request called setDecoderEnabled(false). */
    fun setResultDecoder(decoder: (String) -> String) = apply { this.decoder = decoder }

    /** Called on each request's param before it is sent, unless it called setAssemblyEnabled(false). */
    fun setOnParamAssembly(assembly: (AbstractParam) -> Unit) = apply { this.assembly = assembly }

    fun getCache(): InternalCache = checkNotNull(cache) { "RxHttpPlugins.setCache was not called" }

    internal fun cacheOrNull() = cache

    fun cancelAll() = client.dispatcher.cancelAll()
}
