package com.zenvolix.bestlink.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import kotlin.math.abs

/**
 * A list row whose first child is the content and whose other children are menu buttons hidden
 * to its right; swiping left reveals them. Released past half the menu width it stays open,
 * otherwise it closes. A tap on the content of an open row closes it.
 */
class SwipeMenuLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var lastX = 0f
    private var dragging = false
    private val menuWidth get() = (1 until childCount).sumOf { getChildAt(it).measuredWidth }

    /** Closes the menu at once, without animation. */
    fun quickClose() = scrollTo(0, 0)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val content = getChildAt(0) ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        measureChild(content, widthMeasureSpec, heightMeasureSpec)
        val height = content.measuredHeight
        for (i in 1 until childCount) {
            val menu = getChildAt(i)
            measureChild(menu, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
        }
        setMeasuredDimension(resolveSize(content.measuredWidth, widthMeasureSpec), height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var left = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val width = if (i == 0) measuredWidth else child.measuredWidth
            child.layout(left, 0, left + width, measuredHeight)
            left += width
        }
    }

    /** A tap on the visible content of an open row. */
    private fun tapsOpenContent(ev: MotionEvent) = !dragging && scrollX > 0 && ev.x < width - scrollX

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                lastX = ev.x
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> if (abs(ev.x - downX) > touchSlop) startDrag()
            MotionEvent.ACTION_UP -> if (tapsOpenContent(ev)) {
                quickClose()
                return true
            }
        }
        return dragging
    }

    private fun startDrag() {
        dragging = true
        isPressed = false
        cancelLongPress()
        parent?.requestDisallowInterceptTouchEvent(true)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                lastX = event.x
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && abs(event.x - downX) > touchSlop) startDrag()
                if (dragging) {
                    scrollTo((scrollX + (lastX - event.x).toInt()).coerceIn(0, menuWidth), 0)
                    lastX = event.x
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    scrollTo(if (scrollX > menuWidth / 2) menuWidth else 0, 0)
                    dragging = false
                    parent?.requestDisallowInterceptTouchEvent(false)
                    return true
                }
                if (event.actionMasked == MotionEvent.ACTION_UP && tapsOpenContent(event)) {
                    isPressed = false
                    quickClose()
                    return true
                }
            }
        }
        // taps that are no swipe reach the row's own click listener
        super.onTouchEvent(event)
        return true
    }
}
