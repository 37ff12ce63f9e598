// Stands in for Play services' Task (com.google.android.gms.tasks): an already finished task with its result or
// exception; completion listeners run at once.
package com.google.android.gms.tasks

class Task<TResult> private constructor(private val result: TResult?, private val exception: Exception?) {
    @Suppress("UNCHECKED_CAST")
    fun <X : Throwable> getResult(exceptionType: Class<X>): TResult {
        exception?.let { throw if (exceptionType.isInstance(it)) exceptionType.cast(it) else RuntimeException(it) }
        return result as TResult
    }

    fun addOnCompleteListener(listener: OnCompleteListener<TResult>) = apply { listener.onComplete(this) }

    internal companion object {
        fun <T> forResult(result: T?) = Task(result, null)
        fun <T> forException(exception: Exception) = Task<T>(null, exception)
    }
}

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}
