/*
 * Draws a horizontal bar of four equal segments with a downward triangle over one of them marking
 * the current range. setCurrent stores the range and requests a redraw; onMeasure fixes the height
 * from the indicator, gap and text sizes; onDraw then draws optional labels, the triangle and the
 * four rounded segments. The chosen segment is drawn at full opacity and the rest are dimmed. Left
 * to right, the segments stand for NORMAL, LOW, HIGH and EXTREME.
 */
package com.zenvolix.bestlink.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.tools.forAttrColor
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.UIKit

@SuppressLint("DrawAllocation")
class BloodFatsIndicatorBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Range codes 1 to 4 double as segment positions: code n is drawn in the n-th segment from
         * the left.
         */
        private const val NORMAL_RANGE = 1
        private const val LOW_RANGE = 2
        private const val HIGH_RANGE = 3
        private const val EXTREME_RANGE = 4
    }

    /**
     * Stays -1 until setCurrent is called; then no triangle is drawn and every segment stays
     * dimmed.
     */
    private var indicatorPos = -1
    private val indicatorHeight = UIKit.getDp(8f)
    private val distance = UIKit.getDp(4f)
    private var viewWidth = 0f
    private var viewHeight = 0f
    private val drawTextSize = UIKit.getDp(7f)
    private val textBounds = Rect()
    private val lowColor = Color.parseColor("#FF5092FF")
    private val normalColor = Color.parseColor("#FF4DBE85")
    private val highColor = Color.parseColor("#FFF3643A")
    private val normalPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = normalColor
    }
    private val lowPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = lowColor
    }
    private val highPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = highColor
    }
    private val extremePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        color = forColor(R.color.label_error)
    }

    private val textPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL
        strokeWidth = UIKit.getDp(1f)
        textSize = drawTextSize
        textAlign = Paint.Align.LEFT
        color = forAttrColor(context, R.attr.text_4)
    }

    /**
     * Labels in segment order, left to right; drawText reads indexes 0 to 3.
     */
    private val textList = mutableListOf(
        forString(R.string.normal),
        forString(R.string.moderate_risk),
        forString(R.string.high_risk_bf),
        forString(R.string.extremely_high_risk)
    )

    private fun getLowLength() = viewWidth * 0.187f
    private fun getNormalLength() = viewWidth * 0.346f
    private fun getHighLength() = viewWidth * 0.467f
    private fun getBlockLength() = viewWidth / 4
    private var showBarLabel = false

    fun setCurrent(current: Int) {
        // Any value other than 2, 3 or 4, including 0 or negatives, becomes NORMAL_RANGE.
        this.indicatorPos = when (current) {
            LOW_RANGE -> LOW_RANGE
            HIGH_RANGE -> HIGH_RANGE
            EXTREME_RANGE -> EXTREME_RANGE
            else -> NORMAL_RANGE
        }
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas ?: return
        drawText(canvas, showBarLabel)
        drawIndicator(canvas, indicatorPos)
        drawBar(canvas)

    }

    private fun drawText(canvas: Canvas, showText: Boolean) {
        if (!showText)
            return

        // The label baseline sits distance above the bottom edge, below the bar band; with a 31 dp
        // view it is at 27 dp.
        val textY = viewHeight - distance

        for (drawIndex in 0..3) {
            val text = textList[drawIndex]
            //The text is horizontally centered within the corresponding range
            val textX = getBlockLength() * drawIndex + getBlockLength() / 2 - textBounds.width() / 2
            textPaint.getTextBounds(text, 0, text.length, textBounds)
            canvas.drawText(text, textX, textY, textPaint)
        }
    }

    private fun drawIndicator(canvas: Canvas, position: Int) {
        // The triangle is centred on its segment: with a 400 px width each block is 100 px, and
        // HIGH_RANGE gives 250.
        val middle = when (position) {
            NORMAL_RANGE -> getBlockLength() / 2
            LOW_RANGE -> getBlockLength() + getBlockLength() / 2
            HIGH_RANGE -> getBlockLength() * 2 + getBlockLength() / 2
            EXTREME_RANGE -> getBlockLength() * 3 + getBlockLength() / 2
            else -> -1f
        }

        if (middle < 0)
            return

        val path = Path()
        // The apex points down at y = indicatorHeight, and the base, 2 × indicatorHeight wide,
        // lies on the top edge.
        path.moveTo(middle, indicatorHeight)
        path.lineTo(middle - indicatorHeight, 0f)
        path.lineTo(middle + indicatorHeight, 0f)
        path.close()

        // The triangle takes the label colour from textPaint.
        canvas.drawPath(path, textPaint)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        viewWidth = MeasureSpec.getSize(widthMeasureSpec).toFloat()
        // Height ignores the spec: two indicator-plus-gap bands plus the text size, e.g. (8 + 4) ×
        // 2 + 7 = 31 dp.
        viewHeight = (indicatorHeight + distance) * 2 + drawTextSize

        setMeasuredDimension(viewWidth.toInt(), viewHeight.toInt())
    }

    private fun drawBar(canvas: Canvas) {
        // The corner radius is half of the whole view height, not half of the bar height.
        val rx = viewHeight / 2
        val ry = viewHeight / 2
        // Alphas are reset on every draw because the paints persist between draws; 102 of 255 is
        // about 40 % opacity, and then only the current range goes back to 255.
        normalPaint.alpha = 102
        lowPaint.alpha = 102
        highPaint.alpha = 102
        extremePaint.alpha = 102
        when (indicatorPos) {
            NORMAL_RANGE -> {
                normalPaint.alpha = 255
            }
            LOW_RANGE -> {
                lowPaint.alpha = 255
            }

            HIGH_RANGE -> {
                highPaint.alpha = 255
            }

            EXTREME_RANGE -> {
                extremePaint.alpha = 255
            }
        }

        // The bar band runs from indicatorHeight + distance down by another indicatorHeight, e.g.
        // 12 dp to 20 dp, just below the triangle and its gap.
        val top = indicatorHeight + distance
        val bottom = indicatorHeight + distance + indicatorHeight
        //draw normal range
        canvas.drawRoundRect(
            0f,
            top,
            getBlockLength(),
            bottom,
            rx,
            ry,
            normalPaint
        )
        //draw low range
        canvas.drawRoundRect(
            getBlockLength(),
            top,
            getBlockLength() * 2,
            bottom,
            rx,
            ry,
            lowPaint
        )
        //draw high range
        canvas.drawRoundRect(
            getBlockLength() * 2,
            top,
            getBlockLength() * 3,
            bottom,
            rx,
            ry,
            highPaint
        )
        //draw extreme high range
        canvas.drawRoundRect(
            getBlockLength() * 3,
            top,
            getBlockLength() * 4,
            bottom,
            rx,
            ry,
            extremePaint
        )
    }

}
