package com.zenvolix.bestlink.tools

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import androidx.core.widget.NestedScrollView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.constants.Constants
import com.zenvolix.bestlink.entity.BasicSleep
import com.zenvolix.bestlink.entity.BloodSugar
import com.zenvolix.bestlink.entity.BloodSugarStatistics
import com.zenvolix.bestlink.entity.HRVMultiDaysItem
import com.zenvolix.bestlink.entity.MeasureValue
import com.zenvolix.bestlink.entity.SleepApnea
import com.zenvolix.bestlink.entity.SleepDurationStatistics
import com.zenvolix.bestlink.entity.Sport
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.view.DoubleMarkerLineChart
import com.zenvolix.bestlink.view.SleepDiagram
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.BarLineChartBase
import com.github.mikephil.charting.charts.CandleStickChart
import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.charts.ScatterChart
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.CandleData
import com.github.mikephil.charting.data.CandleDataSet
import com.github.mikephil.charting.data.CandleEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.data.ScatterData
import com.github.mikephil.charting.data.ScatterDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.formatter.ValueFormatter
import com.jstudio.jkit.TimeKit
import java.text.DateFormatSymbols
import java.util.Calendar

// Chart helpers of the health-data screens. Points are placed on the x axis by time: a day chart
// by DATA_TIME_INTERVAL-minute slot from midnight, a 7- or 30-day chart by day (0 = Sunday / the
// 1st), a 12-month chart by month (0 = January). Every entry carries its source object in
// Entry.data, which the screens' selection listeners read back.

/////////////////////////////////// axes and styles ///////////////////////////////////

/** Slots of a day chart. */
private val daySlots get() = 24 * 60 / Constants.Project.DATA_TIME_INTERVAL

/** The x position of [time] on a chart of [dayCount] (1 = the day of [calendar], 7, 30 or 12). */
private fun xOf(time: Long, calendar: Calendar, dayCount: Int): Float = when (dayCount) {
    1 -> timeInMillisToDayPosition(time, TimeKit.startTimeInMillisOfToday(calendar)).toFloat()
    7 -> timeInMillisInWeekPosition(time).toFloat()
    12 -> timeInMillisInYearPosition(time).toFloat()
    else -> timeInMillisInMonthPosition(time).toFloat()
}

/** Labels a day slot with its time of day, e.g. slot 96 of 5 minutes gives "08:00". */
private object DaySlotFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        val minutes = value.toInt() * Constants.Project.DATA_TIME_INTERVAL
        return if (value < 0 || minutes > 24 * 60) "" else String.format("%02d:%02d", minutes / 60 % 24, minutes % 60)
    }
}

/** The x axis of a chart of [dayCount] (see [xOf]): its range and labels. */
private fun BarLineChartBase<*>.setTimeAxis(calendar: Calendar, dayCount: Int) {
    xAxis.axisMinimum = -0.5f
    xAxis.axisMaximum = when (dayCount) {
        1 -> daySlots.toFloat()
        7 -> 6.5f
        12 -> 11.5f
        else -> calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - 0.5f
    }
    xAxis.valueFormatter = when (dayCount) {
        1 -> DaySlotFormatter
        // shortWeekdays[1] is Sunday, position 0.
        7 -> IndexAxisValueFormatter(DateFormatSymbols.getInstance().shortWeekdays.copyOfRange(1, 8))
        12 -> IndexAxisValueFormatter(DateFormatSymbols.getInstance().shortMonths.copyOfRange(0, 12))
        else -> MonthDayValueFormatter(calendar)
    }
}

/** The look every chart of these screens shares: no description, legend or zoom; x axis below. */
private fun BarLineChartBase<*>.baseStyle(context: Context) {
    description.isEnabled = false
    legend.isEnabled = false
    setScaleEnabled(false)
    setNoDataText(forString(R.string.no_record_yet))
    xAxis.position = XAxis.XAxisPosition.BOTTOM
    xAxis.setDrawGridLines(false)
    xAxis.granularity = 1f
    xAxis.textColor = forAttrColor(context, R.attr.text_4)
    axisLeft.textColor = forAttrColor(context, R.attr.text_4)
    axisRight.isEnabled = false
}

/** Chart style that also keeps vertical scrolling of [scrollView] from taking the chart's drags. */
private fun BarLineChartBase<*>.scrollableStyle(context: Context, scrollView: NestedScrollView?) {
    baseStyle(context)
    scrollView?.let { resolveScrollConflict(it) }
}

/** Marks the normal range on the value axis. */
private fun BarLineChartBase<*>.setNormalRange(vararg limits: Double) {
    axisLeft.removeAllLimitLines()
    limits.forEach { axisLeft.addLimitLine(LimitLine(it.toFloat()).apply { lineColor = forColor(R.color.label_warning) }) }
}

private fun lineSet(entries: List<Entry>, color: Int) = LineDataSet(entries, "").apply {
    this.color = color
    setCircleColor(color)
    setDrawValues(false)
}

/** Puts new data on the chart (by [fill]), dropping the old highlight. */
private inline fun <C : Chart<*>> C.redraw(fill: C.() -> Unit) {
    highlightValues(null)
    fill()
    invalidate()
}

/** A day line of [values] (by [value]) on the day of [calendar]. */
private fun LineChart.fillDayLine(calendar: Calendar, values: List<MeasureValue>, color: Int, value: (MeasureValue) -> Double) {
    setTimeAxis(calendar, 1)
    redraw { data = LineData(lineSet(values.map { Entry(xOf(it.recordTime, calendar, 1), value(it).toFloat(), it) }.sortedBy { it.x }, color)) }
}

/** A min–max candle per day or month of [values]. */
private fun CandleStickChart.fillCandles(calendar: Calendar, values: List<MeasureValue>, dayCount: Int, color: Int) {
    setTimeAxis(calendar, dayCount)
    val entries = values.map {
        CandleEntry(xOf(it.recordTime, calendar, dayCount), it.maxValue.toFloat(), it.minValue.toFloat(), it.maxValue.toFloat(), it.minValue.toFloat(), it)
    }.sortedBy { it.x }
    redraw { data = CandleData(CandleDataSet(entries, "").apply {
        this.color = color
        setDrawValues(false)
    }) }
}

/** Slices of [values] (with their [colors]); an empty pie says so in the middle. */
private fun PieChart.fillPie(values: List<Pair<Float, String>>, colors: List<Int>) {
    description.isEnabled = false
    setDrawEntryLabels(false)
    setUsePercentValues(true)
    setCenterText(if (values.any { it.first > 0 }) "" else forString(R.string.no_record_yet))
    data = PieData(PieDataSet(values.map { PieEntry(it.first, it.second) }, "").apply { this.colors = colors }).apply { setDrawValues(false) }
    highlightValues(null)
    invalidate()
}

/////////////////////////////////// blood pressure ///////////////////////////////////

/** Systolic (value1) and diastolic (value2) lines of the day of [calendar]. */
fun fillBloodPressureDailyChartData(calendar: Calendar, measureValueList: List<MeasureValue>, context: Context, chart: DoubleMarkerLineChart) {
    chart.baseStyle(context)
    chart.setNormalRange(UserConfigMMKV.maxSBp, UserConfigMMKV.minDBp)
    chart.setTimeAxis(calendar, 1)
    val sorted = measureValueList.sortedBy { it.recordTime }
    chart.redraw { data = LineData(
        lineSet(sorted.map { Entry(xOf(it.recordTime, calendar, 1), it.value1.toFloat(), it) }, forColor(R.color.label_error)),
        lineSet(sorted.map { Entry(xOf(it.recordTime, calendar, 1), it.value2.toFloat(), it) }, forColor(R.color.label_1))
    ) }
}

/** A candle per day or month from the diastolic (value2) to the systolic (value1) average. */
fun fillBloodPressureMultiDaysChartData(calendar: Calendar, measureValueList: List<MeasureValue>, dayCount: Int, context: Context, chart: CandleStickChart) {
    chart.baseStyle(context)
    chart.setNormalRange(UserConfigMMKV.maxSBp, UserConfigMMKV.minDBp)
    chart.setTimeAxis(calendar, dayCount)
    val entries = measureValueList.map {
        CandleEntry(xOf(it.recordTime, calendar, dayCount), it.value1.toFloat(), it.value2.toFloat(), it.value1.toFloat(), it.value2.toFloat(), it)
    }.sortedBy { it.x }
    chart.redraw { data = CandleData(CandleDataSet(entries, "").apply {
        color = forColor(R.color.label_error)
        setDrawValues(false)
    }) }
}

/////////////////////////////////// blood sugar ///////////////////////////////////

/** Readings as points split by grade (low, normal, high), each set in its grade's colour. */
private fun ScatterChart.fillGraded(points: List<Pair<Float, BloodSugar>>) {
    val grades = listOf("BS_LOW" to R.color.label_warning, "BS_NORMAL" to R.color.label_normal, "BS_HIGH" to R.color.label_error)
    val sets = grades.map { (code, color) ->
        val entries = points.filter { (it.second.gradeCode ?: "BS_NORMAL") == code }.map { Entry(it.first, it.second.ghb.toFloat(), it.second) }
        ScatterDataSet(entries.sortedBy { it.x }, "").apply {
            this.color = forColor(color)
            setScatterShape(ScatterChart.ScatterShape.CIRCLE)
            scatterShapeSize = 10f
            setDrawValues(false)
        }
    }
    redraw { data = ScatterData(sets) }
}

/**
 * Each reading of the week, month or year ([timeType] 7, 30, else 12) of [calendar], placed within
 * its day by the time of day (by the share of its month on the year chart).
 */
fun fillBloodSugarMultiDaysChartData(context: Context, calendar: Calendar, timeType: Int, list: List<BloodSugar>, chart: ScatterChart) {
    chart.baseStyle(context)
    val dayCount = if (timeType == 7 || timeType == 30) timeType else 12
    chart.setTimeAxis(calendar, dayCount)
    chart.fillGraded(list.map {
        val dayShare = (it.recordTime - TimeKit.startTimeInMillisOfToday(Calendar.getInstance().apply { timeInMillis = it.recordTime })) / 86_400_000f
        val x = when (dayCount) {
            7 -> timeInMillisInWeekPosition(it.recordTime) + dayShare - 0.5f
            30 -> timeInMillisInMonthPosition(it.recordTime) + dayShare - 0.5f
            else -> timeInMillisInBloodSugarYearPosition(it.recordTime) - 0.5f
        }
        x to it
    })
}

/** The period's low, normal and high readings as shares of a pie. */
fun fillBloodSugarPieChartData(statistics: BloodSugarStatistics, chart: PieChart) = chart.fillPie(
    listOf(
        statistics.lowNum.toFloat() to forString(R.string.too_low),
        statistics.normalNum.toFloat() to forString(R.string.normal),
        statistics.highNum.toFloat() to forString(R.string.too_high)
    ),
    listOf(forColor(R.color.label_warning), forColor(R.color.label_normal), forColor(R.color.label_error))
)

/** Style of the last-30-readings chart on the blood sugar summary. */
fun setBloodSugarLast30DaysChartStyle(context: Context, chart: ScatterChart, scrollView: NestedScrollView) {
    chart.scrollableStyle(context, scrollView)
    chart.xAxis.axisMinimum = -0.5f
    chart.xAxis.axisMaximum = 29.5f
    chart.axisLeft.axisMinimum = 0f
}

/** The last 30 readings in time order, one per x step, labelled with their dates. */
fun fillBloodSugarLast30DaysChartData(context: Context, list: List<BloodSugar>, chart: ScatterChart) {
    val sorted = list.sortedBy { it.recordTime }.takeLast(30)
    chart.xAxis.valueFormatter = IndexAxisValueFormatter(sorted.map { TimeKit.toPatternString(it.recordTime, "MM/dd") }.toTypedArray())
    chart.fillGraded(sorted.mapIndexed { index, bloodSugar -> index.toFloat() to bloodSugar })
}

/////////////////////////////////// heart ///////////////////////////////////

/** The day's heart rate: a line of the slot averages, with the resting range marked. */
fun fillHeartRateDailyChartData(calendar: Calendar, list: List<MeasureValue>, context: Context, chart: LineChart) {
    chart.baseStyle(context)
    chart.setNormalRange(UserConfigMMKV.minRestHr.toDouble(), UserConfigMMKV.maxRestHr.toDouble())
    chart.fillDayLine(calendar, list, forColor(R.color.label_error)) { it.avgValue }
}

/** A min–max heart rate candle per day or month. */
fun fillHeartRateMultiDaysChartData(calendar: Calendar, list: List<MeasureValue>, dayCount: Int, context: Context, chart: CandleStickChart) {
    chart.baseStyle(context)
    chart.setNormalRange(UserConfigMMKV.minRestHr.toDouble(), UserConfigMMKV.maxRestHr.toDouble())
    chart.fillCandles(calendar, list, dayCount, forColor(R.color.label_error))
}

/** Style of the small heart rate charts of the home and summary cards: a bare line, no touch. */
fun Context.setHomeDataHrChartStyle(chart: LineChart) {
    chart.baseStyle(this)
    chart.setTouchEnabled(false)
    chart.xAxis.isEnabled = false
    chart.axisLeft.isEnabled = false
}

/** The day's heart rate readings (value1) on a card chart. */
fun fillHomeHrChartData(calendar: Calendar, hrListVo: List<MeasureValue>, context: Context, chart: LineChart) =
    chart.fillDayLine(calendar, hrListVo, forColor(R.color.label_error)) { it.value1 }

/** HRV points of a day (each assessment), week or month (daily) or year (monthly), by [dateType]. */
fun fillHrvChartDataWithDate(calendar: Calendar, list: List<HRVMultiDaysItem>, dateType: String, context: Context, chart: LineChart) {
    chart.baseStyle(context)
    val dayCount = when (dateType) {
        "DAY" -> 1
        "WEEK" -> 7
        "MONTH" -> 30
        else -> 12
    }
    chart.setTimeAxis(calendar, dayCount)
    val entries = list.filter { it.avgHrv != null }.map { Entry(xOf(it.assessTime, calendar, dayCount), it.avgHrv!!.toFloat(), it) }
    chart.redraw { data = LineData(lineSet(entries.sortedBy { it.x }, forColor(R.color.label_1))) }
}

/** Style of the Lorenz plot (each RR interval against the next, in ms). */
fun setHrvLorenzChartStyle(context: Context, chart: ScatterChart) {
    chart.baseStyle(context)
    chart.xAxis.axisMinimum = 0f
    chart.xAxis.axisMaximum = 2000f
    chart.axisLeft.axisMinimum = 0f
    chart.axisLeft.axisMaximum = 2000f
}

/** The Lorenz plot of [rriList]: a point (RR[n], RR[n+1]) per pair of successive intervals. */
fun fillHrvLorenzChartData(context: Context, rriList: MutableList<Int>, chart: ScatterChart) {
    val entries = rriList.zipWithNext { a, b -> Entry(a.toFloat(), b.toFloat()) }.sortedBy { it.x }
    chart.redraw { data = ScatterData(listOf(ScatterDataSet(entries, "").apply {
        color = forColor(R.color.label_1)
        setScatterShape(ScatterChart.ScatterShape.CIRCLE)
        scatterShapeSize = 6f
        setDrawValues(false)
    })) }
}

/** Style of the PPG wave chart (25 samples a second). */
fun setPPGChartStyle(context: Context, chart: LineChart, scrollView: NestedScrollView) {
    chart.scrollableStyle(context, scrollView)
    chart.xAxis.valueFormatter = PPGValueFormatter()
    chart.axisLeft.setDrawLabels(false)
}

/** The PPG wave, sample by sample. */
fun fillPPGChartData(ppg1Array: List<Int>?, context: Context, chart: LineChart) {
    val entries = ppg1Array.orEmpty().mapIndexed { index, value -> Entry(index.toFloat(), value.toFloat()) }
    chart.redraw { data = LineData(lineSet(entries, forColor(R.color.label_error)).apply { setDrawCircles(false) }) }
}

/////////////////////////////////// sleep ///////////////////////////////////

/** A night's values (value1) by time; the line of every one-night sleep measure. */
private fun fillSleepNightLine(calendar: Calendar, list: List<SleepApnea>, context: Context, chart: LineChart, color: Int) {
    chart.baseStyle(context)
    chart.setTimeAxis(calendar, 1)
    chart.redraw { data = LineData(lineSet(list.map { Entry(xOf(it.recordTime, calendar, 1), it.value1.toFloat(), it) }.sortedBy { it.x }, color)) }
}

fun fillSleepApneaDailyChartData(calendar: Calendar, list: List<SleepApnea>, context: Context, chart: LineChart) =
    fillSleepNightLine(calendar, list, context, chart, forColor(R.color.label_error))

fun fillSleepHypoxiaDailyChartData(calendar: Calendar, list: List<SleepApnea>, context: Context, chart: LineChart) =
    fillSleepNightLine(calendar, list, context, chart, forColor(R.color.label_warning))

fun fillSleepCardiacLoadDailyChartData(calendar: Calendar, list: List<SleepApnea>, context: Context, chart: LineChart) =
    fillSleepNightLine(calendar, list, context, chart, forColor(R.color.label_4))

fun fillSleepActivityRangeDailyChartData(calendar: Calendar, list: List<SleepApnea>, context: Context, chart: LineChart) =
    fillSleepNightLine(calendar, list, context, chart, forColor(R.color.label_1))

fun fillSleepRespiratoryRateDailyChartData(calendar: Calendar, list: List<SleepApnea>, context: Context, chart: LineChart) =
    fillSleepNightLine(calendar, list, context, chart, forColor(R.color.label_normal))

/**
 * The night's sleep stages on [chart]: the per-minute sleep lines of [list] (stage codes as
 * SleepDiagram draws them) in bed-time order, joined into one curve. The stage codes already tell
 * REM sleep from the others, so neither [isPrecision] nor [isThumbnail] changes the curve.
 */
fun fillSleepDurationDailyChartData(isPrecision: Boolean, list: List<BasicSleep>, chart: SleepDiagram, isThumbnail: Boolean = true) =
    chart.setSleepCurve(list.sortedBy { it.sleepDown }.joinToString("") { it.sleepLine.orEmpty() })

/** Hours slept per night or month, a bar each. */
fun fillSleepDurationMultiDaysChartData(calendar: Calendar, list: List<SleepDurationStatistics>, dayCount: Int, context: Context, chart: BarChart) {
    chart.baseStyle(context)
    chart.setNormalRange(UserConfigMMKV.minSleepSecs / 3600.0, UserConfigMMKV.maxSleepSecs / 3600.0)
    chart.setTimeAxis(calendar, dayCount)
    chart.axisLeft.axisMinimum = 0f
    val entries = list.map { BarEntry(xOf(it.recordTime, calendar, dayCount), it.allSleepTime / 3600f, it) }.sortedBy { it.x }
    chart.redraw { data = BarData(BarDataSet(entries, "").apply {
        color = forColor(R.color.label_1)
        setDrawValues(false)
    }).apply { barWidth = 0.6f } }
}

/** Deep, light and (for precise data) REM sleep as shares of a pie. */
fun fillSleepDurationPieChartData(statistics: SleepDurationStatistics, chart: PieChart) {
    val slices = mutableListOf(
        statistics.deepSleepTime.toFloat() to forString(R.string.deep_sleep),
        statistics.lowSleepTime.toFloat() to forString(R.string.light_sleep)
    )
    if (statistics.isPrecision == 1) slices += statistics.remSleepTime.toFloat() to forString(R.string.rem_sleep)
    chart.fillPie(slices, listOf(forColor(R.color.label_1), forColor(R.color.label_4), forColor(R.color.label_normal)))
}

/////////////////////////////////// SpO2, temperature, sport ///////////////////////////////////

fun setSpo2hDailyChartStyle(context: Context, chart: LineChart, scrollView: NestedScrollView) {
    chart.scrollableStyle(context, scrollView)
    chart.setNormalRange(UserConfigMMKV.minSpo2h)
    chart.axisLeft.axisMaximum = 100f
}

fun setSpo2hMultiDaysChartStyle(context: Context, chart: CandleStickChart, scrollView: NestedScrollView) {
    chart.scrollableStyle(context, scrollView)
    chart.setNormalRange(UserConfigMMKV.minSpo2h)
    chart.axisLeft.axisMaximum = 100f
}

/** The day's SpO2: a line of the slot averages. */
fun fillSpo2hDailyChartData(calendar: Calendar, list: List<MeasureValue>, context: Context, chart: LineChart) =
    chart.fillDayLine(calendar, list, forColor(R.color.label_1)) { it.avgValue }

/** A min–max SpO2 candle per day or month. */
fun fillSpo2hMultiDaysChartData(calendar: Calendar, list: List<MeasureValue>, dayCount: Int, context: Context, chart: CandleStickChart) =
    chart.fillCandles(calendar, list, dayCount, forColor(R.color.label_1))

fun setTemperatureDailyChartStyle(context: Context, chart: LineChart, scrollView: NestedScrollView) {
    chart.scrollableStyle(context, scrollView)
    chart.setNormalRange(UserConfigMMKV.minTemperature, UserConfigMMKV.maxTemperature)
}

fun setTemperatureMultiDaysChartStyle(context: Context, chart: CandleStickChart, scrollView: NestedScrollView) {
    chart.scrollableStyle(context, scrollView)
    chart.setNormalRange(UserConfigMMKV.minTemperature, UserConfigMMKV.maxTemperature)
}

/** The day's body temperature: a line of the slot averages. */
fun fillTemperatureDailyChartData(calendar: Calendar, list: List<MeasureValue>, context: Context, chart: LineChart) =
    chart.fillDayLine(calendar, list, forColor(R.color.label_warning)) { it.avgValue }

/** A min–max temperature candle per day or month. */
fun fillTemperatureMultiDaysChartData(calendar: Calendar, list: List<MeasureValue>, dayCount: Int, context: Context, chart: CandleStickChart) =
    chart.fillCandles(calendar, list, dayCount, forColor(R.color.label_warning))

fun setSportMultiDaysChartStyle(context: Context, chart: BarChart, scrollView: NestedScrollView) {
    chart.scrollableStyle(context, scrollView)
    chart.axisLeft.axisMinimum = 0f
}

/** Steps ([type] 1), metres (2) or minutes (else) per day or month, a bar each. */
fun fillSportMultiDaysChartData(calendar: Calendar, list: List<Sport>, type: Int, dayCount: Int, context: Context, chart: BarChart) {
    chart.setTimeAxis(calendar, dayCount)
    val entries = list.map {
        val value = when (type) {
            1 -> it.step
            2 -> it.distance
            else -> it.duration / 60
        }
        BarEntry(xOf(it.recordTime, calendar, dayCount), value.toFloat(), it)
    }.sortedBy { it.x }
    chart.redraw { data = BarData(BarDataSet(entries, "").apply {
        color = forColor(R.color.label_normal)
        setDrawValues(false)
    }).apply { barWidth = 0.6f } }
}

/** Style of a curve on the sport record's detail. */
fun Context.setSingleSportChartStyle(chart: LineChart) = chart.baseStyle(this)

/** Shows a sport record's curve; each entry carries its SportDiagramTouchPoint. */
fun setDataToLineChart(lineData: List<Entry>, chart: LineChart) =
    chart.redraw { data = LineData(lineSet(lineData, forColor(R.color.label_normal)).apply { setDrawCircles(false) }) }

/////////////////////////////////// text ///////////////////////////////////

/** The text drawn [scale] times larger, for a value followed by its unit. */
fun String.createScaleFontSpan(scale: Float = 1.5f): CharSequence =
    SpannableString(this).apply { setSpan(RelativeSizeSpan(scale), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }

@JvmName("createScaleFontSpanOf")
fun createScaleFontSpan(text: String, scale: Float = 1.5f): CharSequence = text.createScaleFontSpan(scale)
