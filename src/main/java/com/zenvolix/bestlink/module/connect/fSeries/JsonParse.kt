package com.zenvolix.bestlink.module.connect.fSeries

import com.zenvolix.bestlink.network.BodyArrayParser
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.ResultBodyData
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import rxhttp.wrapper.parse.Parser

/**
 * Parser of the reply envelope typed by T: ResultBodyData<X> gives the whole envelope (BodyParser),
 * List<X> the data list (BodyArrayParser), any other T the data itself (BodyDataParser).
 */
inline fun <reified T> JsonParse(): Parser<T> = jsonParse(typeOf<T>().javaType)

@Suppress("UNCHECKED_CAST")
fun <T> jsonParse(type: Type): Parser<T> {
    val arg = (type as? ParameterizedType)?.actualTypeArguments?.get(0)
    return when ((type as? ParameterizedType)?.rawType) {
        ResultBodyData::class.java -> BodyParser<Any>(arg!!)
        List::class.java -> BodyArrayParser<Any>(arg!!)
        else -> BodyDataParser<Any>(if (type is Class<*>) type.kotlin.javaObjectType else type)
    } as Parser<T>
}
