package com.zenvolix.bestlink.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/**
 * A whole ECG record on ECG paper, as wide as the record lasts (25 mm a second), so it scrolls
 * inside a HorizontalScrollView. Samples are microvolts.
 */
class EcgDiagram @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val paper = EcgPaper(this)
    private var frequency = 250
    private var samples: List<Float> = emptyList()

    /** Shows the record: [frequency] samples a second, each a number of microvolts. */
    fun setData(frequency: Int, data: List<*>) {
        this.frequency = frequency
        samples = data.map { (it as? Number)?.toFloat() ?: 0f }
        requestLayout()
        invalidate()
    }

    fun clearData() = setData(frequency, emptyList<Float>())

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val traceWidth = (samples.size * paper.step(frequency)).toInt() + paddingLeft + paddingRight
        val width = maxOf(traceWidth, MeasureSpec.getSize(widthMeasureSpec))
        setMeasuredDimension(width, resolveSize((40 * paper.mm).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paper.drawGrid(canvas, width, height)
        paper.drawTrace(canvas, samples, frequency, height)
    }
}
