// Stands in for Fragmentation's global config (me.yokeyword.fragmentation.Fragmentation and its builder):
// holds the debug flag and the handler told of transactions committed after onSaveInstanceState (the stack
// view of the library is not drawn, whatever stackViewMode says).
package me.yokeyword.fragmentation

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

fun interface ExceptionHandler {
    fun onException(e: Exception)
}

class Fragmentation private constructor(val debug: Boolean, val stackViewMode: Int, val handler: ExceptionHandler?) {
    companion object {
        const val NONE = 0
        private var default = Fragmentation(false, NONE, null)

        @JvmStatic
        fun builder() = FragmentationBuilder()

        /** Commits [t]; after state loss it is committed anyway, and debug throws or the handler is told. */
        internal fun commit(fm: FragmentManager, t: FragmentTransaction) {
            if (fm.isStateSaved) {
                val e = IllegalStateException("Fragment transaction after onSaveInstanceState")
                if (default.debug) throw e
                default.handler?.onException(e)
            }
            t.commitAllowingStateLoss()
        }
    }

    class FragmentationBuilder {
        private var debug = false
        private var mode = NONE
        private var handler: ExceptionHandler? = null
        fun stackViewMode(mode: Int) = apply { this.mode = mode }
        fun debug(debug: Boolean) = apply { this.debug = debug }
        fun handleException(handler: ExceptionHandler) = apply { this.handler = handler }
        fun install(): Fragmentation = Fragmentation(debug, mode, handler).also { default = it }
    }
}
