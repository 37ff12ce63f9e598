/*
 * Maps request exceptions to error codes and user-facing messages, and launches coroutines with
 * start, error and finally callbacks. The RxLifeScope execute variants send
 * SessionOutdatedException to a global cancel-and-logout path. Other errors go to onError, or to a
 * toast built from getErrorMsg and getErrorCode. The CoroutineScope variant does its own
 * try/catch/finally and only prints errors when onError is absent.
 */
package com.zenvolix.bestlink.network

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.tools.forString
import com.google.gson.JsonSyntaxException
import com.jstudio.jkit.ToastKit
import com.rxlife.coroutine.RxLifeScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import rxhttp.RxHttpPlugins
import rxhttp.wrapper.exception.HttpStatusCodeException
import rxhttp.wrapper.exception.ParseException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException

/**
 * 取出异常code
 */
fun Throwable.getErrorCode(): String {
    // Only HTTP status and parse exceptions carry a code; any other throwable yields "-1".
    return when(this) {
        is HttpStatusCodeException -> {
            this.statusCode
        }
        is ParseException -> {
            this.errorCode
        }
        else -> {
            "-1"
        }
    }
}

/**
 * 取出错误提示信息
 */
fun Throwable.getErrorMsg(): String {
    // Branches are tried in order, so TimeoutCancellationException, a CancellationException
    // subtype, gets the timeout text before the cancellation branch can match.
    return when (this) {
        is NoResultException -> {
            forString(R.string.network_no_content)
        }
        is SessionOutdatedException -> {
            forString(R.string.network_session_expired)
        }
        is UnknownHostException -> {
            forString(R.string.network_not_accessible)
        }
        is SocketTimeoutException -> {
            forString(R.string.network_timeout)
        }
        is TimeoutException -> {
            forString(R.string.network_timeout)
        }
        is TimeoutCancellationException -> {
            forString(R.string.network_timeout)
        }
        is ConnectException -> {
            forString(R.string.network_weak)
        }
        is JsonSyntaxException -> {
            forString(R.string.network_data_parse_error)
        }
        is CancellationException -> {
            forString(R.string.network_request_cancelled)
        }
        is RequestFailureException -> {
            // The server's msg is preferred; the generic text is used only when the message is
            // null.
            this.message ?: forString(R.string.network_request_failed)
        }
        is ParseException -> {
            // A ParseException without a message falls back to its error code.
            this.message ?: this.errorCode
        }
        is HttpStatusCodeException -> {
            "Http status code ($statusCode)"
        }
        else -> {
            this.message ?: forString(R.string.network_request_failed)
        }
    }
}

/**
 * 通过 RxLifeScope 启动协程
 * 会话过期时取消所有请求并通知应用；未提供 onError 时以 Toast 提示错误
 */
fun RxLifeScope.execute(
    block: suspend CoroutineScope.() -> Unit,
    onError: ((Throwable) -> Unit)? = null,
    onStart: (() -> Unit)? = null,
    onFinally: (() -> Unit)? = null,
): Job {
    // Session expiry is handled here before onError is consulted, so a caller's onError never
    // receives SessionOutdatedException.
    val __onError: (Throwable) -> Unit = {
        if (it is SessionOutdatedException) {
            RxHttpPlugins.cancelAll()
            CommonApp.obtain<CommonApp>().onAuthExpired()
        } else {
            if (onError != null) {
                onError.invoke(it)
            } else {
                // If the message is empty, for example a blank server msg, the toast shows the
                // code instead, such as "CODE:-1".
                ToastKit.show(if (it.getErrorMsg().isEmpty()) "CODE:" + it.getErrorCode() else it.getErrorMsg())
            }
        }
    }
    return launch(block, __onError, onStart, onFinally)
}

/**
 * No callbacks are given, so errors fall back to the toast.
 */
fun RxLifeScope.execute(block: suspend CoroutineScope.() -> Unit): Job = execute(block, null)

/** lifeScope.execute(...) for callers that pass the scope first. */
@JvmName("executeIn")
fun execute(lifeScope: RxLifeScope, block: suspend CoroutineScope.() -> Unit): Job = lifeScope.execute(block)

/**
 * Scope-first form that forwards all callbacks; the parameter lists differ, so the shared JVM name
 * gives distinct signatures.
 */
@JvmName("executeIn")
fun execute(
    lifeScope: RxLifeScope,
    block: suspend CoroutineScope.() -> Unit,
    onError: ((Throwable) -> Unit)? = null,
    onStart: (() -> Unit)? = null,
    onFinally: (() -> Unit)? = null,
): Job = lifeScope.execute(block, onError, onStart, onFinally)

/**
 * 在 CoroutineScope 中启动协程：先执行 onStart 和 block，
 * 异常交给 onError（未提供则打印堆栈），最后执行 onFinally
 */
fun CoroutineScope.execute(
    block: suspend CoroutineScope.() -> Unit,
    onStart: (() -> Unit)? = null,
    onFinally: (() -> Unit)? = null,
    onError: ((Throwable) -> Unit)? = null,
) = launch {
    // The parameter order here is block, onStart, onFinally, onError, which differs from the
    // RxLifeScope version. coroutineScope waits for children launched in block, so their failures
    // are caught below.
    try {
        coroutineScope {
            if (onStart != null) {
                onStart()
            }
            block()
        }
    } catch (e: Throwable) {
        if (onError != null) onError(e) else e.printStackTrace()
    } finally {
        // Runs after success, failure or cancellation alike.
        onFinally?.invoke()
    }
}
