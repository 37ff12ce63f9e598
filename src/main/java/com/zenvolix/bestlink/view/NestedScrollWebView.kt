/*
 * Reports vertical drags to a nested scrolling parent both before and after the WebView scrolls
 * itself. All NestedScrollingChild calls go through a NestedScrollingChildHelper. Each touch is
 * copied and shifted by offsetY, which is how far the parent has moved this view on screen during
 * the gesture. The WebView therefore sees steady coordinates while the view itself moves.
 */
package com.zenvolix.bestlink.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView
import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat

/**
 * A WebView that takes part in nested scrolling, so a collapsing app bar above it (in a
 * CoordinatorLayout) collapses and expands with the page's vertical drags.
 */
class NestedScrollWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs), NestedScrollingChild {

    private val helper = NestedScrollingChildHelper(this).apply { isNestedScrollingEnabled = true }
    /**
     * The last finger y, kept in the view's current on-screen frame so the next dy is measured
     * correctly.
     */
    private var lastY = 0
    /**
     * Reused output buffers; index 1 holds the vertical part.
     */
    private val consumed = IntArray(2)
    private val offset = IntArray(2)
    private var offsetY = 0

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Works on a copy so the offsets never change the caller's event; the copy is recycled
        // before returning.
        val event = MotionEvent.obtain(ev)
        // Each new gesture starts with no accumulated shift.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) offsetY = 0
        event.offsetLocation(0f, offsetY.toFloat())
        val y = ev.y.toInt()
        val handled = when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastY = y
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
                super.onTouchEvent(event)
            }
            MotionEvent.ACTION_MOVE -> {
                // A positive dy means the finger moved up; for example, lastY 500 and y 480 give
                // dy 20.
                var dy = lastY - y
                // If the parent takes 15 of those 20 pixels, dy becomes 5 for the page.
                if (dispatchNestedPreScroll(0, dy, consumed, offset)) {
                    // the parent (e.g. the app bar) took part of the drag; the page gets the rest
                    dy -= consumed[1]
                    event.offsetLocation(0f, offset[1].toFloat())
                    offsetY += offset[1]
                }
                // Subtracting how far the view moved keeps lastY in the view's new frame, so the
                // parent's movement is not counted again as finger motion.
                lastY = y - offset[1]
                val before = scrollY
                val result = super.onTouchEvent(event)
                // This is what the WebView actually scrolled, measured through scrollY because
                // super does not report it.
                val used = scrollY - before
                // Passes the leftover on to the parent. For example, at the top of the page a
                // downward drag gives a negative dy and used 0, so all of dy goes to the parent,
                // such as an app bar expanding.
                if (dispatchNestedScroll(0, used, 0, dy - used, offset)) {
                    event.offsetLocation(0f, offset[1].toFloat())
                    offsetY += offset[1]
                    lastY -= offset[1]
                }
                result
            }
            else -> {
                // Any action other than down or move ends the nested scroll.
                stopNestedScroll()
                super.onTouchEvent(event)
            }
        }
        event.recycle()
        return handled
    }

    /**
     * Every NestedScrollingChild method below only forwards to the helper, which holds the nested
     * scrolling state.
     */
    override fun setNestedScrollingEnabled(enabled: Boolean) {
        helper.isNestedScrollingEnabled = enabled
    }

    override fun isNestedScrollingEnabled() = helper.isNestedScrollingEnabled

    override fun startNestedScroll(axes: Int) = helper.startNestedScroll(axes)

    override fun stopNestedScroll() = helper.stopNestedScroll()

    override fun hasNestedScrollingParent() = helper.hasNestedScrollingParent()

    override fun dispatchNestedScroll(dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int, offsetInWindow: IntArray?) =
        helper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow)

    override fun dispatchNestedPreScroll(dx: Int, dy: Int, consumed: IntArray?, offsetInWindow: IntArray?) =
        helper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)

    override fun dispatchNestedFling(velocityX: Float, velocityY: Float, consumed: Boolean) =
        helper.dispatchNestedFling(velocityX, velocityY, consumed)

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float) = helper.dispatchNestedPreFling(velocityX, velocityY)
}
