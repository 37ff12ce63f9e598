package com.zenvolix.bestlink.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import com.zenvolix.bestlink.R

/** ECG paper: 25 mm/s, 10 mm/mV; samples are microvolts. */
internal class EcgPaper(view: View) {
    val mm = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1f, view.resources.displayMetrics)
    private val thin = Paint().apply { color = Color.argb(0x40, 0xE5, 0x73, 0x73) }
    private val thick = Paint().apply { color = Color.argb(0x90, 0xE5, 0x73, 0x73); strokeWidth = 2f }
    val trace = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * view.resources.displayMetrics.density
        color = ContextCompat.getColor(view.context, R.color.theme)
    }

    /** Horizontal pixels between two samples at [frequency] Hz. */
    fun step(frequency: Int) = 25 * mm / frequency.coerceAtLeast(1)

    /** Pixels above the baseline for a sample in microvolts. */
    fun lift(microVolt: Float) = microVolt / 1000f * 10 * mm

    /** 1 mm squares, every fifth line bold. */
    fun drawGrid(canvas: Canvas, width: Int, height: Int) {
        var i = 0
        while (i * mm <= width) {
            canvas.drawLine(i * mm, 0f, i * mm, height.toFloat(), if (i % 5 == 0) thick else thin)
            i++
        }
        i = 0
        while (i * mm <= height) {
            canvas.drawLine(0f, i * mm, width.toFloat(), i * mm, if (i % 5 == 0) thick else thin)
            i++
        }
    }

    /** The samples from x = 0 on, around the vertical middle. */
    fun drawTrace(canvas: Canvas, samples: List<Float>, frequency: Int, height: Int) {
        if (samples.isEmpty()) return
        val path = Path()
        val step = step(frequency)
        samples.forEachIndexed { i, v ->
            val y = height / 2f - lift(v)
            if (i == 0) path.moveTo(0f, y) else path.lineTo(i * step, y)
        }
        canvas.drawPath(path, trace)
    }
}

/**
 * The live ECG while measuring: new samples enter at the right and the trace moves left, on
 * ECG paper. Samples may arrive on any thread.
 */
class EcgGirdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paper = EcgPaper(this)
    private var frequency = 250
    private val samples = ArrayList<Float>()

    fun setFrequency(frequency: Int) {
        this.frequency = frequency
        postInvalidate()
    }

    /** Appends the first [size] samples (microvolts). */
    fun changeData(data: IntArray, size: Int) {
        synchronized(samples) {
            for (i in 0 until size.coerceAtMost(data.size)) samples.add(data[i].toFloat())
            val room = (width / paper.step(frequency)).toInt() + 1
            if (width > 0 && samples.size > room) samples.subList(0, samples.size - room).clear()
        }
        postInvalidate()
    }

    fun clearData() {
        synchronized(samples) { samples.clear() }
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paper.drawGrid(canvas, width, height)
        paper.drawTrace(canvas, synchronized(samples) { ArrayList(samples) }, frequency, height)
    }
}
