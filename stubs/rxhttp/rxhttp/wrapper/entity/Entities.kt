// Stand-in for RxHttp 2.6's rxhttp.wrapper.entity: ParameterizedTypeImpl and KeyValuePair.
package rxhttp.wrapper.entity

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/** raw<args>, e.g. ParameterizedTypeImpl[ResultBodyData::class.java, User::class.java]. */
class ParameterizedTypeImpl(private val raw: Type, private val args: Array<out Type>) : ParameterizedType {
    override fun getRawType() = raw
    override fun getActualTypeArguments() = args.clone()
    override fun getOwnerType(): Type? = null

    companion object {
        operator fun get(raw: Type, vararg args: Type) = ParameterizedTypeImpl(raw, args)
    }
}

class KeyValuePair(val key: String, val value: Any?)
