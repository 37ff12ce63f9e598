/*
 * Wraps NestedScrollView and makes both touch interception and touch handling depend on one flag
 * that callers switch at runtime.
 */
package com.zenvolix.bestlink.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.core.widget.NestedScrollView

/** A NestedScrollView whose scrolling can be switched off, e.g. while a child is being dragged. */
class LockableNestedScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : NestedScrollView(context, attrs) {

    private var scrollable = true

    fun setScrollable(scrollable: Boolean) {
        this.scrollable = scrollable
    }

    /**
     * When locked, this returns false, so touches go on to the children and are never taken over
     * for scrolling.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = scrollable && super.onInterceptTouchEvent(ev)

    /**
     * When locked, this returns false without calling super, so drags neither scroll the view nor
     * get consumed.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = scrollable && super.onTouchEvent(ev)
}
