/*
 * Parses a response into a ResultBodyData of the requested type and returns the whole envelope,
 * keeping code and msg. It throws on the same codes as BodyDataParser, but data is not checked and
 * may be null.
 */
package com.zenvolix.bestlink.network

import android.annotation.SuppressLint
import rxhttp.wrapper.entity.ParameterizedTypeImpl
import rxhttp.wrapper.parse.TypeParser
import rxhttp.wrapper.utils.Converter
import okhttp3.Response
import java.lang.reflect.Type

/**
 * 返回 ResultBodyData<T> 对象
 */
open class BodyParser<T> : TypeParser<ResultBodyData<T>> {
    @SuppressLint("MissingSuperCall")
    protected constructor()
    constructor(type: Type) : super(type)

    @Throws(Exception::class)
    override fun onParse(response: okhttp3.Response): ResultBodyData<T> {
        val type: Type = ParameterizedTypeImpl[ResultBodyData::class.java, types[0]]
        val result = (Converter.convert(response, type) as ResultBodyData<T>)
        // 200 passes, 401 throws SessionOutdatedException, and any other code throws
        // RequestFailureException with the server's msg.
        when(result.code) {
            200 -> {}
            401 -> throw SessionOutdatedException()
            else -> throw RequestFailureException(result.msg)
        }
        return result
    }
}
