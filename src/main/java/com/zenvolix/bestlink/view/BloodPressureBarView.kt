package com.zenvolix.bestlink.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.MeasureValue

/**
 * The day's blood pressure readings on a health card: one bar per reading, in time order, from
 * its diastolic (value2) to its systolic (value1) pressure; a bar above the systolic limit or
 * below the diastolic limit is drawn in the error colour. Dashes mark the two limits.
 */
class BloodPressureBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var readings: List<MeasureValue> = emptyList()
    private var maxSbp = 0.0
    private var minDbp = 0.0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setBloodPressure(list: List<MeasureValue>, maxSbp: Double, minDbp: Double) {
        readings = list.sortedBy { it.recordTime }
        this.maxSbp = maxSbp
        this.minDbp = minDbp
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (readings.isEmpty()) return
        // The scale spans the readings and both limits, with a little room above and below.
        val top = maxOf(readings.maxOf { it.value1 }, maxSbp) + 10
        val bottom = minOf(readings.minOf { it.value2 }, minDbp) - 10
        val h = (height - paddingTop - paddingBottom).toFloat()
        fun y(v: Double) = paddingTop + ((top - v) / (top - bottom) * h).toFloat()
        val slot = (width - paddingLeft - paddingRight).toFloat() / readings.size
        paint.strokeWidth = minOf(slot * 0.5f, 12f)
        paint.strokeCap = Paint.Cap.ROUND
        readings.forEachIndexed { i, r ->
            val out = r.value1 > maxSbp || r.value2 < minDbp
            paint.color = ContextCompat.getColor(context, if (out) R.color.label_error else R.color.label_normal)
            val x = paddingLeft + slot * (i + 0.5f)
            canvas.drawLine(x, y(r.value1), x, y(r.value2), paint)
        }
        paint.strokeWidth = 1f
        paint.color = ContextCompat.getColor(context, R.color.label_5)
        for (limit in listOf(maxSbp, minDbp)) {
            var x = paddingLeft.toFloat()
            while (x < width - paddingRight) {
                canvas.drawLine(x, y(limit), x + 6, y(limit), paint)
                x += 12
            }
        }
    }
}
