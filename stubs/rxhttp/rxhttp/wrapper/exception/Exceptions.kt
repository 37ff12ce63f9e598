// Stand-in for RxHttp 2.6's rxhttp.wrapper.exception (statusCode / errorCode are Strings, as in 2.6).
package rxhttp.wrapper.exception

import java.io.IOException
import okhttp3.Response

/** An HTTP reply outside 200..299. */
class HttpStatusCodeException(response: Response) : IOException("${response.code} ${response.message}") {
    val statusCode: String = response.code.toString()
}

class ParseException(val errorCode: String, message: String?) : IOException(message)
