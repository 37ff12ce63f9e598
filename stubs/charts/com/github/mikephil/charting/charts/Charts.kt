// Stands in for MPAndroidChart's chart views (com.github.mikephil.charting.charts): a chart keeps the data, highlight
// and settings put on it and draws no more than a plain view; highlightValue delivers the picked entry to the
// selection listener, as a tap on the real chart does.
package com.github.mikephil.charting.charts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.CandleData
import com.github.mikephil.charting.data.ChartData
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.ScatterData
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener

abstract class Chart<T : ChartData<*>> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {
    /** Setting new data drops the highlight, as the real chart does. */
    var data: T? = null
        set(value) {
            field = value
            highlighted = null
            invalidate()
        }
    val description = Description()
    val legend = Legend()
    var isHighlightPerTapEnabled = true
    var highlighted: Array<Highlight>? = null
        private set
    private var selectionListener: OnChartValueSelectedListener? = null
    private var drawMarkers = true
    /**
     * This flag and isHighlightPerTapEnabled are only stored. The stub has no touch handling, so a
     * tap never highlights or calls the listener, whereas in MPAndroidChart a tap picks the
     * nearest entry.
     */
    private var touchEnabled = true
    private var noDataText = ""
    private var extraOffsets = FloatArray(4)

    fun setOnChartValueSelectedListener(l: OnChartValueSelectedListener?) { selectionListener = l }
    fun setTouchEnabled(enabled: Boolean) { touchEnabled = enabled }
    fun setNoDataText(text: String?) { noDataText = text ?: "" }
    fun setDrawMarkers(enabled: Boolean) { drawMarkers = enabled }
    fun setExtraOffsets(left: Float, top: Float, right: Float, bottom: Float) {
        extraOffsets = floatArrayOf(left, top, right, bottom)
    }

    /** Nothing is animated: the chart shows its data at once. */
    fun animateY(durationMillis: Int, easing: Easing.EasingFunction) = invalidate()

    /** Sets the highlight without telling the listener; null clears it. */
    fun highlightValues(highs: Array<Highlight>?) {
        highlighted = highs
        invalidate()
    }

    /** Picks the entry at x in the given data set and tells the listener, as a tap does. */
    fun highlightValue(x: Float, dataSetIndex: Int) = highlightValue(Highlight(x, Float.NaN, dataSetIndex), true)

    fun highlightValue(high: Highlight?, callListener: Boolean) {
        val entry = high?.let { entryFor(it) }
        val h = if (entry == null) null else Highlight(high.x, entry.y, high.dataSetIndex)
        highlighted = h?.let { arrayOf(it) }
        if (callListener) {
            if (entry == null || h == null) selectionListener?.onNothingSelected()
            else selectionListener?.onValueSelected(entry, h)
        }
        invalidate()
    }

    /**
     * This needs an entry whose x equals h.x exactly. MPAndroidChart takes the entry with the
     * closest x, so an x between two entries highlights something there but gives nothing here.
     */
    protected open fun entryFor(h: Highlight): Entry? =
        data?.getDataSetByIndex(h.dataSetIndex)?.entries?.firstOrNull { it.x == h.x }
}

/** Charts with x and y axes. */
abstract class BarLineChartBase<T : ChartData<*>> @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Chart<T>(context, attrs) {
    val xAxis = XAxis()
    val axisLeft = YAxis()
    val axisRight = YAxis()
    private var scaleEnabled = true

    fun setScaleEnabled(enabled: Boolean) { scaleEnabled = enabled }
}

open class LineChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BarLineChartBase<LineData>(context, attrs)

open class BarChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BarLineChartBase<BarData>(context, attrs)

open class CandleStickChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BarLineChartBase<CandleData>(context, attrs)

open class ScatterChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BarLineChartBase<ScatterData>(context, attrs) {
    enum class ScatterShape { SQUARE, CIRCLE, TRIANGLE, CROSS, X, CHEVRON_UP, CHEVRON_DOWN }
}

open class PieChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Chart<PieData>(context, attrs) {
    var isDrawHoleEnabled = true
    var holeRadius = 50f
    var transparentCircleRadius = 55f
    var rotationAngle = 270f
    var isRotationEnabled = true
    private var centerText: CharSequence = ""
    private var drawCenterText = true
    private var centerTextSize = 12f
    private var centerTextColor = 0
    private var usePercentValues = false
    private var drawEntryLabels = true
    private var transparentCircleAlpha = 100
    private var holeColor = 0

    fun getCenterText() = centerText
    fun setCenterText(text: CharSequence?) { centerText = text ?: "" }
    fun setDrawCenterText(enabled: Boolean) { drawCenterText = enabled }
    fun setCenterTextSize(size: Float) { centerTextSize = size }
    fun setCenterTextColor(color: Int) { centerTextColor = color }
    fun setUsePercentValues(enabled: Boolean) { usePercentValues = enabled }
    fun setDrawEntryLabels(enabled: Boolean) { drawEntryLabels = enabled }
    fun setTransparentCircleAlpha(alpha: Int) { transparentCircleAlpha = alpha }
    fun setHoleColor(color: Int) { holeColor = color }

    /** A pie highlight's x is the slice index. */
    override fun entryFor(h: Highlight): Entry? = data?.getDataSetByIndex(h.dataSetIndex)?.entries?.getOrNull(h.x.toInt())
}
