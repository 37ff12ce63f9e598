package com.zenvolix.bestlink.network

import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp

/**
 * The server's reply envelope {"code": 200, "msg": "...", "data": ...}; 200 is success, 401 an expired
 * session.
 */
class ResultBodyData<T>(val code: Int, val msg: String?, val data: T?)

class ResultBodyArray<T>(val code: Int, val msg: String?, val data: List<T>?)

/** A 200 reply without data where data was needed. */
class NoResultException : Exception()

/** The server answered 401. */
class SessionOutdatedException : Exception()

/** The server answered a code other than 200 and 401; the message is its msg. */
class RequestFailureException(msg: String?) : Exception(msg)

/** Reads the data of the envelope, like BodyDataParser. */
typealias ResponseParser<T> = BodyDataParser<T>

inline fun <reified T> RxHttp<*, *>.toResultBody() = toParser(object : BodyParser<T>() {})

inline fun <reified T> RxHttp<*, *>.toResultArray() = toParser(object : BodyArrayParser<T>() {})
