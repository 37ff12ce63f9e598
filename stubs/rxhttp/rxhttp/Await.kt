// Stand-in for RxHttp 2.6's coroutine API (package rxhttp): IAwait and toParser / toClass / tryAwait /
// async / timeout / repeat. The reply is fetched and parsed on Dispatchers.IO.
package rxhttp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.parse.Parser
import rxhttp.wrapper.parse.SimpleParser

interface IAwait<T> {
    /** Sends the request (again on each call) and parses the reply. */
    suspend fun await(): T
}

private fun <T> awaitOf(block: suspend () -> T) = object : IAwait<T> {
    override suspend fun await() = block()
}

fun <T> RxHttp<*, *>.toParser(parser: Parser<T>): IAwait<T> =
    awaitOf { withContext(Dispatchers.IO) { parser.onParse(awaitResponse()) } }

inline fun <reified T : Any> RxHttp<*, *>.toClass(): IAwait<T> = toParser(object : SimpleParser<T>() {})

/** null instead of any failure (timeouts included). */
suspend fun <T> IAwait<T>.tryAwait(): T? = try {
    await()
} catch (e: Throwable) {
    null
}

suspend fun <T> Deferred<T>.tryAwait(): T? = try {
    await()
} catch (e: Throwable) {
    null
}

/** Started under its own SupervisorJob, so a failure stays in the Deferred and does not cancel scope. */
fun <T> IAwait<T>.async(scope: CoroutineScope): Deferred<T> = scope.async(SupervisorJob()) { await() }

fun <T> IAwait<T>.timeout(timeMillis: Long): IAwait<T> = awaitOf { withTimeout(timeMillis) { this@timeout.await() } }

/** Sends up to times times, period ms apart, until predicate is true; gives the last reply. */
fun <T> IAwait<T>.repeat(times: Long, period: Long, predicate: (T) -> Boolean): IAwait<T> = awaitOf {
    var left = times
    var value = this@repeat.await()
    while (--left > 0 && !predicate(value)) {
        delay(period)
        value = this@repeat.await()
    }
    value
}
