package com.zenvolix.bestlink.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.zenvolix.bestlink.R

/**
 * A night's sleep stages as bars over time. The curve has one character a minute: '0' deep,
 * '1' light, '2' awake, '3' REM; each stage has its own row and colour (awake on top, deep at the
 * bottom). Other characters leave their minute empty; an empty curve draws nothing.
 */
class SleepDiagram @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var curve = ""
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** Row from the top and colour of each stage code. */
    private val stages = mapOf(
        '2' to (0 to R.color.sleep_awake),
        '3' to (1 to R.color.sleep_rem),
        '1' to (2 to R.color.sleep_light),
        '0' to (3 to R.color.sleep_deep)
    )

    fun setSleepCurve(curve: String) {
        this.curve = curve
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (curve.isEmpty()) return
        val minuteWidth = (width - paddingLeft - paddingRight).toFloat() / curve.length
        val rowHeight = (height - paddingTop - paddingBottom) / 4f
        var start = 0
        // one bar for each run of equal minutes
        for (i in 1..curve.length) {
            if (i < curve.length && curve[i] == curve[start]) continue
            stages[curve[start]]?.let { (row, color) ->
                paint.color = ContextCompat.getColor(context, color)
                val top = paddingTop + row * rowHeight
                canvas.drawRect(paddingLeft + start * minuteWidth, top, paddingLeft + i * minuteWidth, top + rowHeight, paint)
            }
            start = i
        }
    }
}
