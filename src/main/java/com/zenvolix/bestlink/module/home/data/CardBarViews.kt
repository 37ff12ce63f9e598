package com.zenvolix.bestlink.module.home.data

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.MeasureValue

/** The small charts of the data cards (DataModuleAdapter): a scale bar with the reading marked, or one bar per reading. */
abstract class CardBarView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeCap = Paint.Cap.ROUND }
    protected fun color(res: Int) = ContextCompat.getColor(context, res)

    /** A horizontal scale from [from] to [to], [low]..[high] drawn as the normal span, and a dot at [value]. */
    protected fun Canvas.scale(from: Float, to: Float, low: Float, high: Float, value: Float) {
        val y = height / 2f
        val left = paddingLeft.toFloat()
        val w = (width - paddingLeft - paddingRight).toFloat()
        fun x(v: Float) = left + w * ((v.coerceIn(from, to) - from) / (to - from))
        paint.strokeWidth = height / 4f
        paint.color = color(R.color.label_error)
        drawLine(left, y, left + w, y, paint)
        paint.color = color(R.color.label_normal)
        drawLine(x(low), y, x(high), y, paint)
        paint.color = color(R.color.theme)
        drawCircle(x(value), y, height / 3f, paint)
    }
}

/** Body temperature on the 35–42 °C scale; the normal span comes from the user's reference. */
class TemperatureBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : CardBarView(context, attrs) {
    private var current = 0f

    fun setCurrent(value: Float) {
        current = value
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.scale(35f, 42f, 36f, 37.2f, current)
    }
}

/** Blood sugar against its normal span [low]..[high] (mmol/L, 0–2×high scale). */
class BloodSugarBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : CardBarView(context, attrs) {
    private var span = floatArrayOf(0f, 0f, 0f)

    fun setCurrent(low: Float, high: Float, value: Float) {
        span = floatArrayOf(low, high, value)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (span[1] > 0) canvas.scale(0f, span[1] * 2, span[0], span[1], span[2])
    }
}

/** The day's SpO2 readings (value1, %) as bars on the 80–100 scale; a reading below [min] is drawn in the error colour. */
class Spo2hBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : CardBarView(context, attrs) {
    private var readings: List<MeasureValue> = emptyList()
    private var min = 0.0

    fun setSpo2List(list: List<MeasureValue>, min: Double) {
        readings = list.sortedBy { it.recordTime }
        this.min = min
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (readings.isEmpty()) return
        val slot = (width - paddingLeft - paddingRight).toFloat() / readings.size
        paint.strokeWidth = minOf(slot * 0.5f, 12f)
        readings.forEachIndexed { i, r ->
            paint.color = color(if (r.value1 < min) R.color.label_error else R.color.label_normal)
            val x = paddingLeft + slot * (i + 0.5f)
            val top = paddingTop + (height - paddingTop - paddingBottom) * ((100 - r.value1.coerceIn(80.0, 100.0)) / 20).toFloat()
            canvas.drawLine(x, height - paddingBottom.toFloat(), x, top, paint)
        }
    }
}
