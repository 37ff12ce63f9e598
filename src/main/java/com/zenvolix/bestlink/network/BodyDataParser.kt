/*
 * Turns a response into a ResultBodyData of the requested type and returns only its data, so
 * callers get the payload directly. Any code other than 200 becomes an exception, with 401 mapped
 * to SessionOutdatedException. A success with null data becomes NoResultException.
 */
package com.zenvolix.bestlink.network

import android.annotation.SuppressLint
import rxhttp.wrapper.entity.ParameterizedTypeImpl
import rxhttp.wrapper.parse.TypeParser
import rxhttp.wrapper.utils.Converter
import okhttp3.Response
import java.lang.reflect.Type

/**
 * 直接返回ResultBodyData的data内容
 */
open class BodyDataParser<T> : TypeParser<T> {
    @SuppressLint("MissingSuperCall")
    protected constructor()
    constructor(type: Type) : super(type)

    @Throws(Exception::class)
    override fun onParse(response: okhttp3.Response): T {
        // types[0] is the T resolved by TypeParser; wrapping it lets the converter build, for
        // example, ResultBodyData<User> instead of a bare User.
        val type: Type = ParameterizedTypeImpl[ResultBodyData::class.java, types[0]]
        val result = Converter.convert(response, type) as ResultBodyData<T>
        val data: T? = result.data
        val code = result.code
        if (code != 200) {
            // 401 is checked before the general failure, so an expired session is told apart from
            // other server errors.
            if (code == 401) {
                throw SessionOutdatedException()
            }
            throw RequestFailureException(result.msg)
        }
        // A 200 reply with null data still fails, so this parser never returns null.
        if (data == null) {
            throw NoResultException()
        }
        return data
    }

}
