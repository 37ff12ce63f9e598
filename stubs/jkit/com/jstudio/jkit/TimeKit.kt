// Stand-in for com.jstudio.jkit (the author's private kit, served by no registry): TimeKit and the Calendar/time extensions.
package com.jstudio.jkit

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object TimeKit {
    fun toPatternString(time: Long, pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(time))
    fun toPatternString(calendar: Calendar, pattern: String): String = toPatternString(calendar.timeInMillis, pattern)
    fun toPatternString(date: Date, pattern: String): String = toPatternString(date.time, pattern)

    fun getYear(calendar: Calendar) = calendar.get(Calendar.YEAR)
    fun getMonth(calendar: Calendar) = calendar.get(Calendar.MONTH)
    fun getDayOfMonth(calendar: Calendar) = calendar.get(Calendar.DAY_OF_MONTH)
    fun getHourOfDay(calendar: Calendar) = calendar.get(Calendar.HOUR_OF_DAY)
    fun getMinute(calendar: Calendar) = calendar.get(Calendar.MINUTE)
    fun getSecond(calendar: Calendar) = calendar.get(Calendar.SECOND)

    fun setYear(calendar: Calendar, value: Int) = calendar.set(Calendar.YEAR, value)
    fun setMonth(calendar: Calendar, value: Int) = calendar.set(Calendar.MONTH, value)
    fun setDayOfMonth(calendar: Calendar, value: Int) = calendar.set(Calendar.DAY_OF_MONTH, value)
    fun setHourOfDay(calendar: Calendar, value: Int) = calendar.set(Calendar.HOUR_OF_DAY, value)
    fun setMinute(calendar: Calendar, value: Int) = calendar.set(Calendar.MINUTE, value)

    fun setDate(calendar: Calendar, year: Int, month: Int, day: Int) = calendar.set(year, month, day)

    fun setTime(calendar: Calendar, hour: Int, minute: Int, second: Int = 0, millis: Int = 0) {
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        calendar.set(Calendar.SECOND, second)
        calendar.set(Calendar.MILLISECOND, millis)
    }

    /** Moves [field] to its first value (DAY_OF_WEEK: the locale's first day of the week) at 00:00:00.000. */
    fun setToMin(calendar: Calendar, field: Int): Calendar = calendar.apply {
        set(field, if (field == Calendar.DAY_OF_WEEK) firstDayOfWeek else getActualMinimum(field))
        setTime(this, 0, 0)
    }

    /** Moves [field] to its last value (DAY_OF_WEEK: six days after the first) at 23:59:59.999. */
    fun setToMax(calendar: Calendar, field: Int): Calendar = calendar.apply {
        if (field == Calendar.DAY_OF_WEEK) {
            set(field, firstDayOfWeek)
            add(Calendar.DAY_OF_MONTH, 6)
        } else set(field, getActualMaximum(field))
        setTime(this, 23, 59, 59, 999)
    }

    fun startTimeInMillisOfToday(calendar: Calendar): Long = setToMin(calendar.clone() as Calendar, Calendar.HOUR_OF_DAY).timeInMillis
    fun endTimeInMillisOfToday(calendar: Calendar): Long = setToMax(calendar.clone() as Calendar, Calendar.HOUR_OF_DAY).timeInMillis

    // The same, called as extensions where a file imports TimeKit.year / month / dayOfMonth / toPatternString.
    val Calendar.year @JvmName("yearExt") get() = getYear(this)
    val Calendar.month @JvmName("monthExt") get() = getMonth(this)
    val Calendar.dayOfMonth @JvmName("dayOfMonthExt") get() = getDayOfMonth(this)
    @JvmName("toPatternStringExt") fun Long.toPatternString(pattern: String) = toPatternString(this, pattern)
    @JvmName("toPatternStringExt") fun Calendar.toPatternString(pattern: String) = toPatternString(this, pattern)
}

fun Long.toPatternString(pattern: String) = TimeKit.toPatternString(this, pattern)
fun Calendar.toPatternString(pattern: String) = TimeKit.toPatternString(this, pattern)
fun Date.toPatternString(pattern: String) = TimeKit.toPatternString(this, pattern)

fun Calendar.getYear() = TimeKit.getYear(this)
fun Calendar.getMonth() = TimeKit.getMonth(this)
fun Calendar.getDayOfMonth() = TimeKit.getDayOfMonth(this)
fun Calendar.getHourOfDay() = TimeKit.getHourOfDay(this)
fun Calendar.getMinute() = TimeKit.getMinute(this)
fun Calendar.setYear(value: Int) = TimeKit.setYear(this, value)
fun Calendar.setHourOfDay(value: Int) = TimeKit.setHourOfDay(this, value)
fun Calendar.setMinute(value: Int) = TimeKit.setMinute(this, value)
fun Calendar.setTime(hour: Int, minute: Int) = TimeKit.setTime(this, hour, minute)
fun Calendar.setToMin(field: Int) = TimeKit.setToMin(this, field)
fun Calendar.setToMax(field: Int) = TimeKit.setToMax(this, field)

val Calendar.year @JvmName("yearOf") get() = getYear()
val Calendar.month @JvmName("monthOf") get() = getMonth()
val Calendar.dayOfMonth @JvmName("dayOfMonthOf") get() = getDayOfMonth()
var Calendar.hourOfDay
    @JvmName("hourOfDayOf") get() = getHourOfDay()
    @JvmName("hourOfDayTo") set(value) = setHourOfDay(value)
var Calendar.minute
    @JvmName("minuteOf") get() = getMinute()
    @JvmName("minuteTo") set(value) = setMinute(value)
