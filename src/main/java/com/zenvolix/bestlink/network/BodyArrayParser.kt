/*
 * Parses a body that wraps a list. It converts the response into a ResultBodyArray of the element
 * type held in types[0], then returns data on code 200. It throws SessionOutdatedException on 401
 * and RequestFailureException with msg for any other code.
 */
package com.zenvolix.bestlink.network

import java.io.IOException
import java.lang.reflect.Type

import okhttp3.Response

import rxhttp.wrapper.entity.ParameterizedTypeImpl
import rxhttp.wrapper.parse.TypeParser
import rxhttp.wrapper.utils.Converter

/**
 * 解析数组类型的响应体
 */
open class BodyArrayParser<T> : TypeParser<List<T>> {

    protected constructor() : super()

    constructor(type: Type) : super(type)

    @Throws(IOException::class)
    override fun onParse(response: Response): List<T> {

        val putterBodyArray = Converter.convert(
            response,
            ParameterizedTypeImpl[ResultBodyArray::class.java, types[0]]
        ) as ResultBodyArray<T>

        val data: List<T>? = putterBodyArray.data
        val code = putterBodyArray.code
        // A null data field yields an empty list.
        if (code == 200) return data ?: arrayListOf()
        else if (code == 401) throw SessionOutdatedException()
        throw RequestFailureException(putterBodyArray.msg)
    }
}
