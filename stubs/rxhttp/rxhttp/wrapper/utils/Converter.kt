// Stand-in for RxHttp 2.6's reply conversion: HTTP status check, the RxHttpPlugins result decoder
// (unless the request turned it off with setDecoderEnabled(false)), then Gson.
package rxhttp.wrapper.utils

import com.google.gson.Gson
import java.lang.reflect.Type
import okhttp3.Response
import rxhttp.RxHttpPlugins
import rxhttp.wrapper.exception.HttpStatusCodeException
import rxhttp.wrapper.param.AbstractParam

object Converter {
    private val gson = Gson()

    fun convert(response: Response, type: Type): Any? {
        if (!response.isSuccessful) throw HttpStatusCodeException(response)
        var text = response.body!!.string()
        val decoder = RxHttpPlugins.decoder
        if (decoder != null && response.request.tag(AbstractParam::class.java)?.isDecoderEnabled != false) text = decoder(text)
        return gson.fromJson(text, type)
    }
}
