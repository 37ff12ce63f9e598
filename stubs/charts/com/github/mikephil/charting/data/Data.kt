// Stands in for MPAndroidChart's data classes (com.github.mikephil.charting.data): entries keep x, y and their source
// object (data); data sets keep their entries, label, colours and look; chart data keeps its data sets.
package com.github.mikephil.charting.data

import android.graphics.Color
import com.github.mikephil.charting.charts.ScatterChart

open class Entry @JvmOverloads constructor(var x: Float, var y: Float, var data: Any? = null)

class BarEntry @JvmOverloads constructor(x: Float, y: Float, data: Any? = null) : Entry(x, y, data)

/** A candle from low to high (its y is the middle). */
class CandleEntry @JvmOverloads constructor(
    x: Float, val high: Float, val low: Float, val open: Float, val close: Float, data: Any? = null
) : Entry(x, (high + low) / 2f, data)

/** A pie slice: its value is the entry's y. */
class PieEntry(value: Float, val label: String?) : Entry(0f, value) {
    val value get() = y
}

open class DataSet<T : Entry>(entries: List<T>?, val label: String?) {
    val entries: List<T> = entries ?: ArrayList()
    var colors: List<Int> = listOf(Color.rgb(140, 234, 255))
    /** The first colour; setting it makes it the only one. */
    var color: Int
        get() = colors[0]
        set(value) { colors = listOf(value) }
    private var drawValues = true

    fun setDrawValues(enabled: Boolean) { drawValues = enabled }
}

class LineDataSet(entries: List<Entry>?, label: String?) : DataSet<Entry>(entries, label) {
    private var circleColor = Color.rgb(140, 234, 255)
    private var drawCircles = true

    fun setCircleColor(color: Int) { circleColor = color }
    fun setDrawCircles(enabled: Boolean) { drawCircles = enabled }
}

class BarDataSet(entries: List<BarEntry>?, label: String?) : DataSet<BarEntry>(entries, label)

class CandleDataSet(entries: List<CandleEntry>?, label: String?) : DataSet<CandleEntry>(entries, label)

class ScatterDataSet(entries: List<Entry>?, label: String?) : DataSet<Entry>(entries, label) {
    var scatterShapeSize = 15f
    private var shape = ScatterChart.ScatterShape.SQUARE

    fun setScatterShape(shape: ScatterChart.ScatterShape) { this.shape = shape }
}

class PieDataSet(entries: List<PieEntry>?, label: String?) : DataSet<PieEntry>(entries, label) {
    var sliceSpace = 0f
}

open class ChartData<T : DataSet<out Entry>>(val dataSets: List<T>) {
    fun getDataSetByIndex(index: Int): T? = dataSets.getOrNull(index)
    fun setDrawValues(enabled: Boolean) = dataSets.forEach { it.setDrawValues(enabled) }
}

class LineData(vararg dataSets: LineDataSet) : ChartData<LineDataSet>(dataSets.toList())

class BarData(vararg dataSets: BarDataSet) : ChartData<BarDataSet>(dataSets.toList()) {
    var barWidth = 0.85f
}

class CandleData(vararg dataSets: CandleDataSet) : ChartData<CandleDataSet>(dataSets.toList())

class ScatterData(dataSets: List<ScatterDataSet>) : ChartData<ScatterDataSet>(dataSets)

class PieData(dataSet: PieDataSet) : ChartData<PieDataSet>(listOf(dataSet))
