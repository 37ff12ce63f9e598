// Stand-in for com.jstudio.jkit (the author's private kit, served by no registry): UIKit and the view extensions.
package com.jstudio.jkit

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

object UIKit {
    fun getDp(value: Float): Float = value * Resources.getSystem().displayMetrics.density

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    fun gone(view: View) { view.visibility = View.GONE }
    fun visible(view: View) { view.visibility = View.VISIBLE }
    fun invisible(view: View) { view.visibility = View.INVISIBLE }

    // The same, called as extensions where a file imports UIKit.gone / visible / invisible.
    @JvmName("goneExt") fun View.gone() = gone(this)
    @JvmName("visibleExt") fun View.visible() = visible(this)
    @JvmName("invisibleExt") fun View.invisible() = invisible(this)

    fun showKeyboard(activity: Activity, view: View) {
        view.requestFocus()
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard(activity: Activity, view: View? = null) {
        val token = (view ?: activity.currentFocus ?: activity.window.decorView).windowToken
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(token, 0)
    }
}

fun View.gone() = UIKit.gone(this)
fun View.visible() = UIKit.visible(this)
fun View.invisible() = UIKit.invisible(this)

@JvmName("goneView") fun gone(view: View) = UIKit.gone(view)

fun View.onClick(block: (View) -> Unit) = setOnClickListener(block)

fun hideKeyboard(activity: Activity) = UIKit.hideKeyboard(activity)

/** True when the touch (window coordinates, as an activity receives it) falls inside this view. */
fun View?.isViewBeingTouched(event: MotionEvent): Boolean {
    if (this == null) return false
    val at = IntArray(2).also { getLocationInWindow(it) }
    return event.x >= at[0] && event.x < at[0] + width && event.y >= at[1] && event.y < at[1] + height
}

val Float.dp: Float get() = UIKit.getDp(this)

/** Sets drawable resources around the text; null leaves that side empty. */
fun TextView.setCompoundDrawable(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) =
    setCompoundDrawablesWithIntrinsicBounds(left ?: 0, top ?: 0, right ?: 0, bottom ?: 0)
