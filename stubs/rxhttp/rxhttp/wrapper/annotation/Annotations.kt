// Stand-in for RxHttp 2.6's annotations. With no annotation processor here, RxHttp.scan(...) reads them at run time.
package rxhttp.wrapper.annotation

/** Marks a project Param class; methodName is the RxHttp factory method that creates it (e.g. "getEncrypt"). */
@Target(AnnotationTarget.CLASS)
annotation class Param(val methodName: String)

/** Marks the static String field whose value is prefixed to relative request paths. */
@Target(AnnotationTarget.FIELD)
annotation class DefaultDomain
