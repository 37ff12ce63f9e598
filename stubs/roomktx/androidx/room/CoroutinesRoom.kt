// Stand-in for androidx.room:room-ktx (not served at Room 2.3.0): the coroutine entry point that Room's generated
// DAO code calls for `suspend` methods.
package androidx.room

import android.os.CancellationSignal
import java.util.concurrent.Callable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CoroutinesRoom private constructor() {
    companion object {
        /** Runs the query off the main thread, or at once on the thread that holds the open transaction. */
        @JvmStatic
        suspend fun <R> execute(db: RoomDatabase, inTransaction: Boolean, callable: Callable<R>): R {
            if (db.isOpen && db.inTransaction()) return callable.call()
            return withContext(Dispatchers.IO) { callable.call() }
        }

        /** The same, for queries: the query's signal is cancelled when the calling coroutine is. */
        @JvmStatic
        suspend fun <R> execute(db: RoomDatabase, inTransaction: Boolean, cancellationSignal: CancellationSignal?, callable: Callable<R>): R =
            try {
                execute(db, inTransaction, callable)
            } catch (e: CancellationException) {
                cancellationSignal?.cancel()
                throw e
            }
    }
}
