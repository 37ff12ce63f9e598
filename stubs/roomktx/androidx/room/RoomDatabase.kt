// Stand-in for androidx.room:room-ktx (not served at Room 2.3.0): `withTransaction`, which Room's generated code
// calls for a `suspend` @Transaction DAO method.
package androidx.room

import java.util.concurrent.Executors
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

private val transactionThread = Executors.newSingleThreadExecutor().asCoroutineDispatcher()

/** Runs [block] in one transaction, on one thread, so that the DAO calls inside it join that transaction. */
suspend fun <R> RoomDatabase.withTransaction(block: suspend () -> R): R = withContext(transactionThread) {
    beginTransaction()
    try {
        val result = block()
        setTransactionSuccessful()
        result
    } finally {
        endTransaction()
    }
}
