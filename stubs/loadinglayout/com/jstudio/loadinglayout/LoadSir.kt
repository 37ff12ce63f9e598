// Stand-in for com.jstudio.loadinglayout (a LoadSir-style loading/empty/error layout library, served by no registry).
package com.jstudio.loadinglayout

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/** One state view (loading, empty, error, ...) that a [LoadService] can show in place of its target. */
abstract class Callback {
    /** The layout of this state. */
    protected abstract fun onCreateView(): Int

    /** Called when the state view is tapped; true means handled. */
    protected open fun onReloadEvent(context: Context, view: View): Boolean = false

    internal fun createView(context: Context): View =
        LayoutInflater.from(context).inflate(onCreateView(), null).also { v -> v.setOnClickListener { onReloadEvent(context, v) } }
}

/** The registered state callbacks; [register] wraps a view or an activity's content in a [LoadService]. */
class LoadSir private constructor(internal val callbacks: Map<Class<out Callback>, Callback>) {

    class Builder internal constructor() {
        private val callbacks = LinkedHashMap<Class<out Callback>, Callback>()

        fun addCallback(callback: Callback) = apply { callbacks[callback.javaClass] = callback }

        /** Makes these callbacks the set that [getDefault] registers with. */
        fun buildDefault() {
            instance = LoadSir(LinkedHashMap(callbacks))
        }
    }

    fun register(target: Any): LoadService<Any> {
        val view = if (target is Activity) target.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) else target as View
        return LoadService(this, view)
    }

    companion object {
        private var instance = LoadSir(emptyMap())

        @JvmStatic fun create() = Builder()

        @JvmStatic fun getDefault() = instance

        /** The same as [getDefault], read as a property. */
        val default @JvmName("defaultInstance") get() = instance
    }
}

/** Shows either the target view (success) or one of the state views over the target's place. */
class LoadService<T> internal constructor(private val loadSir: LoadSir, target: View) {
    private val context: Context = target.context
    private val layout = FrameLayout(context)
    private val success = target
    private val views = HashMap<Class<out Callback>, View>()

    var currentCallback: Class<out Callback>? = null
        private set

    init {
        val parent = target.parent as ViewGroup
        val index = parent.indexOfChild(target)
        val params = target.layoutParams
        parent.removeViewAt(index)
        layout.addView(target, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        parent.addView(layout, index, params)
    }

    fun showSuccess() {
        views.values.forEach { layout.removeView(it) }
        success.visibility = View.VISIBLE
        currentCallback = null
    }

    fun showCallback(callback: Class<out Callback>) {
        val view = obtain(callback)
        views.values.filter { it !== view }.forEach { layout.removeView(it) }
        if (view.parent == null) layout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        success.visibility = View.INVISIBLE
        currentCallback = callback
    }

    /** Hands the state view of [callback] to [transport] at once, e.g. to set its texts or a retry click. */
    fun setCallBack(callback: Class<out Callback>, transport: (Context, View) -> Unit) = transport(context, obtain(callback))

    private fun obtain(callback: Class<out Callback>): View {
        val state = requireNotNull(loadSir.callbacks[callback]) { "${callback.name} is not added to LoadSir" }
        return views.getOrPut(callback) { state.createView(context) }
    }
}
