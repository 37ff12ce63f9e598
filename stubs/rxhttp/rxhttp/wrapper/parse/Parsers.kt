// Stand-in for RxHttp 2.6's rxhttp.wrapper.parse: Parser, TypeParser (types read from the subclass's
// generic superclass) and SimpleParser (whole body to the type).
package rxhttp.wrapper.parse

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.Response
import rxhttp.wrapper.utils.Converter

interface Parser<out T> {
    fun onParse(response: Response): T
}

abstract class TypeParser<T> : Parser<T> {
    protected val types: Array<Type>

    /** For subclasses such as object : XxxParser<Foo>() {}: types are Foo's. */
    protected constructor() {
        types = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments
    }

    constructor(type: Type) {
        types = arrayOf(type)
    }
}

open class SimpleParser<T> : TypeParser<T>() {
    @Suppress("UNCHECKED_CAST")
    override fun onParse(response: Response): T = Converter.convert(response, types[0]) as T
}
