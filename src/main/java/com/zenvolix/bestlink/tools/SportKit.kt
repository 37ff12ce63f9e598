package com.zenvolix.bestlink.tools

import android.content.Context
import com.amap.api.maps.model.LatLng
import com.github.mikephil.charting.data.Entry
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.round
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.SingleSportRecordData
import com.zenvolix.bestlink.entity.SportDiagram
import com.zenvolix.bestlink.entity.SportDiagramTouchPoint
import com.zenvolix.bestlink.entity.SportMinute
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The per-minute curves of a sport record: heart rate, step rate, calories and speed, each only
 * when some minute has a value. Entry x is the minute's index; each entry carries its time and
 * value. A curve first shows the average of its measured minutes over the record's span.
 */
fun resolveData(context: Context, record: SingleSportRecordData, minutes: List<SportMinute>): List<SportDiagram> {
    val span = TimeKit.toPatternString(record.startTime, "HH:mm") + "-" + TimeKit.toPatternString(record.endTime, "HH:mm")
    fun diagram(name: Int, unit: Int, value: (SportMinute) -> Double, text: (Double) -> String): SportDiagram? {
        if (minutes.none { value(it) > 0 }) return null
        val entries = minutes.mapIndexed { i, m ->
            Entry(i.toFloat(), value(m).toFloat(), SportDiagramTouchPoint(TimeKit.toPatternString(m.startTime, "HH:mm"), text(value(m))))
        }
        return SportDiagram(context.getString(name), context.getString(unit), text(minutes.map(value).filter { it > 0 }.average()), span, entries)
    }
    return listOfNotNull(
        diagram(R.string.sport_diagram_heart_rate, R.string.sport_unit_bpm, { it.heartRate.toDouble() }) { it.toInt().toString() },
        diagram(R.string.sport_diagram_step_rate, R.string.sport_unit_steps_per_min, { it.step * 60.0 / it.duration.coerceAtLeast(1) }) { it.toInt().toString() },
        diagram(R.string.sport_diagram_calorie, R.string.k_cal, { it.calorie }) { it.round() },
        // distance is in metres, so metres per second times 3.6 gives km/h
        diagram(R.string.sport_diagram_speed, R.string.sport_unit_km_per_hour, { it.distance / it.duration.coerceAtLeast(1) * 3.6 }) { it.round() }
    )
}

/** Metres between two points on the earth's surface. */
private fun LatLng.distanceTo(other: LatLng): Double {
    val rad = Math.PI / 180
    val h = sin((other.latitude - latitude) * rad / 2).pow(2) +
            cos(latitude * rad) * cos(other.latitude * rad) * sin((other.longitude - longitude) * rad / 2).pow(2)
    return 2 * 6_371_000 * asin(sqrt(h))
}

/**
 * Cleans a GPS track in place: drops fixes that repeat the last kept point (under 1 m) or jump
 * away from the fix before them (over 100 m between two fixes), then averages each inner point with its neighbours.
 */
fun MutableList<LatLng>.filterAndSmooth() {
    val kept = mutableListOf<LatLng>()
    var prev: LatLng? = null
    forEach { p ->
        if (kept.isEmpty() || (kept.last().distanceTo(p) >= 1.0 && (prev?.distanceTo(p) ?: 0.0) <= 100.0)) kept += p
        prev = p
    }
    val smooth = kept.mapIndexed { i, p ->
        if (i == 0 || i == kept.lastIndex) p
        else LatLng((kept[i - 1].latitude + p.latitude + kept[i + 1].latitude) / 3, (kept[i - 1].longitude + p.longitude + kept[i + 1].longitude) / 3)
    }
    clear()
    addAll(smooth)
}
