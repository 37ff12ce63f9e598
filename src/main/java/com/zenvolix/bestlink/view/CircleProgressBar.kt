/*
 * Draws a full grey ring and, on top of it, a theme-coloured arc whose sweep is progress percent
 * of 360 degrees, redrawn every time progress is set.
 */
package com.zenvolix.bestlink.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.zenvolix.bestlink.R

/** A ring that is filled clockwise from the top by [progress] percent (0..100). */
class CircleProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var progress = 100
        set(value) {
            // Values out of range are clamped, so 150 becomes 100 and -5 becomes 0.
            field = value.coerceIn(0, 100)
            invalidate()
        }

    /**
     * Stroke width of 3dp, in pixels.
     */
    private val stroke = 3 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
    }
    private val oval = RectF()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The oval is inset by half the stroke so the whole stroke stays inside the padded bounds.
        oval.set(paddingLeft + stroke / 2, paddingTop + stroke / 2, width - paddingRight - stroke / 2, height - paddingBottom - stroke / 2)
        paint.color = ContextCompat.getColor(context, R.color.gray)
        canvas.drawArc(oval, 0f, 360f, false, paint)
        paint.color = ContextCompat.getColor(context, R.color.theme)
        // -90 degrees is twelve o'clock, so progress 25 sweeps 90 degrees to three o'clock.
        canvas.drawArc(oval, -90f, 360f * progress / 100, false, paint)
    }
}
