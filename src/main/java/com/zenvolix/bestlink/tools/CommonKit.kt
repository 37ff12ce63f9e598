/*
 * Top-level Android helpers: calendar range and bucket-position maths, resource and theme lookups
 * through the app instance, coroutine Job checks, sport text formatting, hex Unicode encoding,
 * regex extraction, touch-interception helpers for nested scrolling, JSON helpers and a SIM card
 * activation prompt. Most time helpers write into the one module-level tempCalendar and read a
 * value back, so each result must be taken before the next such call overwrites it. Delayed UI
 * work is routed through doSomethingOnTopActivity, which posts to the global main handler and
 * resolves the top activity only when the task runs.
 */
package com.zenvolix.bestlink.tools

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CommonActivity
import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.basic.GlobalVar
import com.zenvolix.bestlink.constants.Constants
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesNetworkService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jstudio.jkit.AppKit
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.ToastKit
import com.jstudio.jkit.round
import com.evmero.protocol.model.datas.TimeData
import kotlinx.coroutines.Job
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.math.abs
import kotlin.math.pow

/////////////////////////////////时间操作/////////////////////////////////

private val tempCalendar = Calendar.getInstance()

/**
 * 字符串转时间戳 /毫秒
 * yyyy-MM-dd HH:mm:ss
 */
fun changeTimeToStamp(parseTime: String, pattern: String): Long {
    // A parse failure or a null parse result both give 0L, so callers cannot tell a failure from
    // the epoch; parsing uses the device default locale.
    return try {
        val simpleDateFormat = SimpleDateFormat(pattern, Locale.getDefault())
        simpleDateFormat.parse(parseTime)?.time ?: 0L
    } catch (e: Exception) {
        e.printStackTrace()
        0L
    }
}

fun Calendar.setTimeData(timeData: TimeData) {
    // TimeData months are 1-based and Calendar months 0-based, so month 3 becomes Calendar index
    // 2.
    TimeKit.setDate(this, timeData.year,timeData.month-1,timeData.day)
    TimeKit.setTime(this,timeData.hour,timeData.minute,timeData.second,0)
}

/**
 * 返回一年中的第几天
 */
fun Calendar.dayOfYear(): Int {
    return get(Calendar.DAY_OF_YEAR)
}

fun Calendar.isSameDay(other: Calendar): Boolean {
    return TimeKit.getYear(this) == TimeKit.getYear(other) && dayOfYear() == other.dayOfYear()
}

fun Calendar.isSameWeek(other: Calendar): Boolean {
    return TimeKit.getYear(this) == TimeKit.getYear(other) && get(Calendar.WEEK_OF_YEAR) == other.get(
        Calendar.WEEK_OF_YEAR
    )
}

fun Calendar.getWeekFirstDayTime():Long{
    // Copying the receiver into tempCalendar leaves the receiver itself unchanged.
    tempCalendar.timeInMillis = this.timeInMillis
    // DAY_OF_WEEK 1 is Sunday, so the week is taken as Sunday to Saturday, with 7 marking the
    // Saturday end below.
    tempCalendar.set(Calendar.DAY_OF_WEEK,1) //周日是1
    TimeKit.setTime(tempCalendar, 0, 0)
    return tempCalendar.timeInMillis
}

fun Calendar.getWeekLastDayTime():Long{
    tempCalendar.timeInMillis = this.timeInMillis
    tempCalendar.set(Calendar.DAY_OF_WEEK,7) //周日是1
    TimeKit.setTime(tempCalendar, 23, 59)
    return tempCalendar.timeInMillis
}

fun Calendar.getMonthFirstDayTime():Long{
    // Builds the date from the receiver's year and month with day 1 instead of copying its millis.
    TimeKit.setDate(tempCalendar, TimeKit.getYear(this), TimeKit.getMonth(this),1)
    TimeKit.setTime(tempCalendar, 0, 0)
    return tempCalendar.timeInMillis
}

fun Calendar.getMonthLastDayTime():Long{
    tempCalendar.timeInMillis = this.timeInMillis
    // getActualMaximum follows the month, giving 28 to 31, e.g. 29 for February in a leap year.
    tempCalendar.set(
        Calendar.DAY_OF_MONTH,
        tempCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    )
    TimeKit.setTime(tempCalendar, 23, 59)
    return tempCalendar.timeInMillis
}

fun Calendar.getYearFirstDayTime():Long{
    // Sets the receiver's year, January 1 at 00:00, then the four-argument setTime also clears
    // seconds and milliseconds.
    tempCalendar.set(TimeKit.getYear(this), 0, 1, 0, 0)
    TimeKit.setTime(tempCalendar, 0, 0, 0, 0)
    return tempCalendar.timeInMillis
}

fun Calendar.getYearLastDayTime():Long{
    tempCalendar.timeInMillis = this.timeInMillis
    // The maximum MONTH is 11 (December), after which the day maximum gives the 31st.
    tempCalendar[Calendar.MONTH] = tempCalendar.getActualMaximum(Calendar.MONTH)
    tempCalendar.set(
        Calendar.DAY_OF_MONTH,
        tempCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    )
    TimeKit.setTime(tempCalendar, 23, 59)
    return tempCalendar.timeInMillis
}

fun timeInMillisToDayPosition(actual: Long,min: Long,interval:Int = Constants.Project.DATA_TIME_INTERVAL): Int {
    // Bucket index is the whole minutes since min divided by interval; with interval 5, a gap of
    // 3,600,000 ms is 60 minutes, giving 12. Integer division truncates, and actual before min
    // gives a negative index.
    return ((actual-min) / 1000 / 60 / interval).toInt()
}

fun timeInMillisToSecondPosition(actual: Long,min: Long): Int {
    return ((actual-min) / 1000).toInt()
}

fun timeInMillisInWeekPosition(timeInMillis: Long): Int {
    tempCalendar.timeInMillis = timeInMillis
    // Subtracting 1 maps Sunday to 0 and Saturday to 6.
    val day = tempCalendar.get(Calendar.DAY_OF_WEEK) - 1
    //day为零时，是周日
    return day
}

fun timeInMillisInMonthPosition(timeInMillis: Long): Int {
    tempCalendar.timeInMillis = timeInMillis
    // The 1st of the month maps to 0, the 31st to 30.
    val date: Int = TimeKit.getDayOfMonth(tempCalendar) - 1 //月日返回从1开始
    return date
}

fun timeInMillisInYearPosition(timeInMillis: Long): Int {
    tempCalendar.timeInMillis = timeInMillis
    return tempCalendar.get(Calendar.MONTH)
}

fun timeInMillisInBloodSugarYearPosition(timeInMillis: Long): Float {
    tempCalendar.timeInMillis = timeInMillis
    // Gives the month index plus the elapsed fraction of the month; the 16th of March in a 31-day
    // month gives 2 + 15/31 ≈ 2.48, and the 1st gives the whole index.
    return if (TimeKit.getDayOfMonth(tempCalendar) == 1) {
        tempCalendar.get(Calendar.MONTH).toFloat();
    } else {
        tempCalendar.get(Calendar.MONTH)
            .toFloat() + (TimeKit.getDayOfMonth(tempCalendar) - 1).toFloat() / tempCalendar.getActualMaximum(
            Calendar.DAY_OF_MONTH
        )
    }
}

//////////////////////////////////////////////////////////////////////
// 一级方法
//////////////////////////////////////////////////////////////////////

fun forString(@StringRes resId: Int): String {
    // Resolved through the application instance, so no Context is needed at the call site.
    return CommonApp.obtain<CommonApp>().getString(resId)
}

@JvmName("forStringExt")
fun @receiver:StringRes Int.forString(): String = forString(this)

@ColorInt
fun forColor(@ColorRes resId: Int): Int {
    // The color is resolved against the application context, not an activity's theme.
    return ContextCompat.getColor(CommonApp.obtain<CommonApp>(), resId)
}

@ColorInt
@JvmName("forColorExt")
fun @receiver:ColorRes Int.forColor(): Int = forColor(this)

/**
 * Attr颜色获取
 */
@ColorInt
fun forAttrColor(context: Context, @AttrRes attrId: Int): Int {
    return try {
        val typeValue = TypedValue()
        // With resolveRefs true the resource id is followed; an attribute that is missing or holds
        // a literal color leaves resourceId 0, getColor then throws, and R.color.text_1 is
        // returned instead.
        context.theme.resolveAttribute(
            attrId,
            typeValue, true
        )
        ContextCompat.getColor(context, typeValue.resourceId)
    } catch (ignore: Exception) {
        ContextCompat.getColor(context, R.color.text_1)
    }
}

@ColorInt
@JvmName("forAttrColorExt")
fun Context.forAttrColor(@AttrRes attrId: Int): Int = forAttrColor(this, attrId)

/**
 * 安全取消协程
 */
fun Job?.safeCancel() {
    // Only a non-null, active, non-cancelled job is cancelled; completed or already cancelled jobs
    // are left alone.
    if (this == null) {
        return
    }
    if (!this.isActive) {
        return
    }
    if (this.isCancelled) {
        return
    }
    this.cancel()
}

fun Job?.isRunning(): Boolean {
    if (this == null) {
        return false
    }
    if (!this.isActive) {
        return false
    }
    if (this.isCancelled) {
        return false
    }
    return true
}

fun formatSportDuration(seconds: Int): String {
    // Leftover seconds are dropped: 3725 s gives 1 hour and 2 minutes, and 59 s gives "0" with the
    // minute unit.
    val hour = seconds / 3600
    val minute = (seconds % 3600) / 60

    return if (hour > 0) {
        val hourText = forString(R.string.hour)
        "$hour$hourText$minute" + forString(R.string.minute)
    } else {
        "$minute" + forString(R.string.minute)
    }
}

fun formatSpeed(speed: Double): String {
    // A zero speed returns "--" before the division; otherwise 1000 / speed is truncated to whole
    // seconds, e.g. 2.5 gives 400, shown as 6'40". Seconds are not zero-padded, so 305 shows as
    // 5'5".
    if (speed == 0.0) return "--"
    val value = (1000 / speed).toInt()
    val minute = value / 60
    val seconds = value % 60
    return if (minute > 0) {
        "$minute'$seconds\""
    } else {
        "$seconds\""
    }
}

fun formatSportDurationToDigital(seconds: Int): String {
    // Each field is padded to two digits, so 3725 s gives "01:02:05"; 100 hours or more stay
    // unpadded and wider.
    val hour = seconds / 3600
    val minute = (seconds % 3600) / 60
    val second = seconds % 60

    val hourStr =
        if (hour < 10) {
            "0$hour"
        } else {
            "$hour"
        }
    val minuteStr =
        if (minute < 10) {
            "0$minute"
        } else {
            "$minute"
        }

    val secondStr =
        if (second < 10) {
            "0$second"
        } else {
            "$second"
        }
    return hourStr + ":" + minuteStr + ":" + secondStr
}

fun formatCalorie(cals: Int): String {
    // The input is divided by 1000 before rounding, so 12345 becomes 12.345 before jkit's round
    // formats it.
    val value = cals / 1000.0
    return value.round() + forString(R.string.k_cal)
}

fun formatCalorieNumber(cals: Int): String {
    val value = cals / 1000.0
    return value.round()
}

/**
 * 转十六进制字符串
 */
fun Int.toHexString(): String {
    return Integer.toHexString(this)
}

/**
 * char转4位地址Unicode编码
 */
fun encodeChar(char: Char): String {
    // Integer.toHexString gives lowercase digits without padding, so 'A' (0x41) becomes "0041".
    var tempStr = char.code.toHexString()
    tempStr = when (tempStr.length) {
        1 -> {
            "000$tempStr"
        }
        2 -> {
            "00$tempStr"
        }
        3 -> {
            "0$tempStr"
        }
        4 -> {
            tempStr
        }
        else -> {
            "0000"
        }
    }
    return tempStr
}

/**
 * 字符串转unicode编码
 */
fun String.encodeToUnicode(): String {
    // Each UTF-16 char becomes four hex digits with no separator, so "Hi" becomes "00480069".
    return this.toCharArray()
        .joinToString(
            separator = "",
            prefix = "",
            transform = {
                encodeChar(it)
            }
        )
}

/**
 * unicode地址信息转字符
 */
private fun decodeUnicodeChar(source: String): Char {
    // Non-hex input throws NumberFormatException, which propagates to the caller.
    return source.toInt(16).toChar()
}

/**
 * unicode编码转字符串
 */
fun String.decodeUnicode(): String {
    // Splits into four-digit groups; an empty receiver makes splitStringByLength return null,
    // which ends as an empty string. A shorter last group is still parsed as hex.
    return this.splitStringByLength(4)?.map {
        if (it.isEmpty()) {
            return@map null
        }
        decodeUnicodeChar(it)
    }?.filterNotNull()
        ?.toCharArray()
        .let {
            String(it ?: CharArray(0))
        }
}

/**
 * 将字符串按固定长度切割成数组
 */
fun String.splitStringByLength(length: Int): Array<String>? {
    // An empty string gives null rather than an empty array; otherwise "abcdefghij" with length 4
    // gives "abcd", "efgh", "ij".
    if (this.isEmpty()) return null
    val arrayLength =
        if (this.length % length == 0) this.length / length else this.length / length + 1
    val result = Array(arrayLength, init = { index ->
        val str = if (index < arrayLength - 1) {
            this.substring(index * length, index * length + length)
        } else {
            this.substring(index * length)
        }
        str
    })
    return result
}

/**Map值Int*/
fun Map<*, *>.intValue(key: String): Int {
    return try {
        // A missing key or a non-Int value fails the cast and yields 0.
        this[key] as Int
    } catch (e: Exception) {
        0
    }
}

/**
 * 邮箱校正
 */
fun String.isMail(): Boolean {
    return try {
        // Accepts dot-separated groups of word characters and hyphens on both sides of @, and
        // requires at least one dot in the domain part.
        val pat = Pattern.compile("^[\\w-]+(\\.[\\w-]+)*@[\\w-]+(\\.[\\w-]+)+$")
        val matcher: Matcher = pat.matcher(this)
        matcher.matches()
    } catch (e: Exception) {
        false
    }
}

/**
 * 提取文本中的MAC地址
 * 特征：6个2位16进制数，用-或:分隔
 */
fun String.extractMacAddress(): String? {
    //用正则把MAC地址数据取出来
    val pattern: Pattern = Pattern.compile("([A-Fa-f0-9]{2}[:-]){5}[A-Fa-f0-9]{2}")
    // Returns only the first match, and separators may be mixed, so "AA:BB-CC:DD:EE:FF" also
    // matches.
    val matcher: Matcher = pattern.matcher(this)
    return if (matcher.find()) {
        matcher.group()
    } else {
        null
    }
}

/**
 * 匹配数字格式4G网络卡号
 */
fun String.extractImei(): String? {
    // Accepts 15 digits with an optional 2 more; in a longer digit run the greedy match takes the
    // first 17 digits.
    val pattern: Pattern = Pattern.compile("[\\d]{15}(?:[\\d]{2})?")
    val matcher: Matcher = pattern.matcher(this)
    return if (matcher.find()) {
        matcher.group()
    } else {
        null
    }
}

/**
 * 取消父布局的触摸拦截
 */
@SuppressLint("ClickableViewAccessibility")
fun View.interceptParentEvent() {
    // The parent is barred from intercepting from ACTION_DOWN until ACTION_UP; returning false
    // leaves the view's own touch handling running.
    setOnTouchListener { v, event ->
        if (v === this) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.parent.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_UP -> {
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        return@setOnTouchListener false
    }
}

/**
 * 在顶层Activity执行
 * 把一个任务放入主Handler队列
 * 若延迟执行，则记得生命周期问题
 */
fun doSomethingOnTopActivity(
    delayTimeInMillis: Long = 0L,
    taskBlock: CommonActivity.() -> Unit,
) {
    // The task runs only if the top activity is a CommonActivity that is neither destroyed nor
    // finishing when the task fires; otherwise it is dropped without notice.
    val task: (activity: Activity?) -> Unit = {
        (it as? CommonActivity)?.apply {
            if (!isDestroyed && !isFinishing) {
                taskBlock(this)
            }
        }
    }
    GlobalVar.globalMainHandler.postDelayed(
        {
            // The top activity is looked up when the delayed task runs, not when it is posted.
            task(AppKit.obtain().topActivity())
        },
        delayTimeInMillis
    )
}

/**
 * 一次性取消父布局拦截
 */
@SuppressLint("ClickableViewAccessibility")
fun View.alwaysGetGesture() {
    // Same behaviour as interceptParentEvent: the parent is held off from ACTION_DOWN until
    // ACTION_UP.
    setOnTouchListener { v, event ->
        if (v === this) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    v.parent.requestDisallowInterceptTouchEvent(true)
                }
                MotionEvent.ACTION_UP -> {
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
            }
        }
        return@setOnTouchListener false
    }
}

/**
 * 处理左右滑动和上下滑动冲突的方案
 */
@SuppressLint("ClickableViewAccessibility")
fun View.resolveScrollConflict(parent: ViewGroup) {
    // These values live in the listener's closure, so they persist across the events of one
    // gesture and are reset on up or cancel.
    var startX = 0f
    var startY = 0f
    //1: Horizontal, 2: Vertical
    var slide = 0
    setOnTouchListener { _, event ->
        var delX: Float
        var delY: Float
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX = event.x
                startY = event.y
                // The view claims the gesture on touch down until a direction has been decided.
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Once a direction is locked, later moves are ignored until the gesture ends.
                if (slide != 0) {
                    return@setOnTouchListener false
                }
                delX = abs(event.x - startX)
                delY = abs(event.y - startY)
                // A 50 px threshold decides the direction: dx 60 and dy 20 locks horizontal and
                // keeps the parent out, while dy 80 and dx 30 locks vertical and hands scrolling
                // back to the parent.
                if (delX > 50f && delX > delY) {
                    slide = 1
                    parent.requestDisallowInterceptTouchEvent(true)
                } else if (delY > 50f && delY > delX) {
                    slide = 2
                    parent.requestDisallowInterceptTouchEvent(false)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent.requestDisallowInterceptTouchEvent(false)
                startX = 0f
                startY = 0f
                slide = 0
            }
        }
        return@setOnTouchListener false
    }
}

/**
 * 创建参考提示文本
 */
fun TextView.buildReferenceMenu(next: String? = null) {
    // Builds two numbered lines, "[1]" and "[2]", each joining a title string with its tip string.
    val content = StringBuilder()
    content.append(
        "[1]" + forString(R.string.risk_control_goal_reference) +
                forString(R.string.main_bp_reference_tip1)
    ).appendLine()
    content.append(
        "[2]" + forString(R.string.health_food_sport_reference) +
                forString(R.string.main_lifestyle_reference_tip1)
    )
    text = content.toString()
}

fun <K, V> jsonObjectOf(vararg pairs: Pair<K, V>) = JSONObject().apply {
    // Pairs with null values are skipped, and every key is cast to String, so a non-String key
    // throws ClassCastException.
    pairs.forEach { if (it.second != null) put(it.first as String, it.second) }
}

fun <K, V> jsonObjectStringOf(vararg pairs: Pair<K, V>) = jsonObjectOf(*pairs).toString()

/**
 * 不准确，这个对二月份29号没处理
 */
fun getAge(time: String?): Int {
    // Null or empty input, or a null parse result, gives the default age of 18.
    if (time.isNullOrEmpty()) return 18
    val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(time) ?: return 18
    val nowCal = Calendar.getInstance()
    val nowYear = nowCal.get(Calendar.YEAR)
    val nowMonth = nowCal.get(Calendar.MONTH)
    val nowDay = nowCal.get(Calendar.DAY_OF_MONTH)
    nowCal.time = date
    val year = nowCal.get(Calendar.YEAR)
    val month = nowCal.get(Calendar.MONTH)
    val day = nowCal.get(Calendar.DAY_OF_MONTH)
    // Subtracts years, then one more if this year's birthday is still ahead; with a 24-year
    // difference, a birthday on month 5 day 10 and today month 5 day 9 gives 23.
    var age: Int = (nowYear - year)
    // 今年生日未到则减一岁
    if (nowMonth < month || (nowMonth == month && nowDay < day)) {
        age--
    }
    return age
}

inline fun <reified T> String.fromJson(): T? {
    return try {
        // The reified anonymous TypeToken keeps the full generic type, so a type such as List<Foo>
        // parses correctly; any failure is logged and null is returned.
        val t = object : TypeToken<T>() {}.type
        Gson().fromJson(this, t)
    } catch (e: Exception) {
        LogKit.e("fromJson解析失败", e)
        null
    }
}

suspend fun checkBindDeviceActiveStatus(imei:String?){
    // A null imei skips the network call; the prompt appears only when status is 1 and data equals
    // the literal checked below.
    if(imei == null) return
    val response = FSeriesNetworkService.getCardActiveStatus(imei)
    if(response?.status == 1) {
        if(response.data == "未激活") {
            // The dialog is shown on the top CommonActivity after 1000 ms. On confirm, activation
            // runs in that activity's rxLifeScope with no error handler, and the progress dialog
            // is shown on start and dismissed at the end.
            doSomethingOnTopActivity (1000) {
                newAlertDialog(R.string.activate_watch, {
                    rxLifeScope.launch(
                        {
                            FSeriesNetworkService.activateCard(imei)
                            ToastKit.show(R.string.activating_sim_card)
                        },
                        null,
                        {
                            showProgressDialog(R.string.operating)
                        },
                        {
                            dismissProgressDialog()
                        }
                    )
                })
            }
        }
    }
}

/**10进制转int array 中int为二进制的每一位*/
fun Int.toBinaryIntList(): MutableList<Int> {
    // Recursion puts the most significant bit first, so 6 gives [1, 1, 0]; zero or a negative
    // value gives an empty list.
    if (this > 0) {
        val tempInt = this % 2
        val tempInts = (this / 2).toBinaryIntList()
        tempInts.add(tempInt)
        return tempInts
    } else {
        return mutableListOf()
    }
}

/**二进制array转10进制*/
fun List<Int>.toDecimalInt(): Int {
    var result = 0;
    // Reversing makes each index the bit's power of two, so [1, 1, 0] gives 0·1 + 1·2 + 1·4 = 6,
    // the inverse of toBinaryIntList for positive values.
    reversed().forEachIndexed { index, it ->
        result += (it * 2.0.pow(index)).toInt();
    }
    return result;
}
