/*
 * Extension functions on SleepActivityGestureActivity that change the day on show and load that
 * day's sleep gesture readings into the daily line chart. previous, next and the date-picker
 * callback all change the shared dayCalendar, then call onSetDateAndData. fetchDailyData reads the
 * same calendar both for the request date and for the chart layout. Each load cancels the earlier
 * loadChartJob before it starts a new one.
 */
package com.zenvolix.bestlink.module.data.sleep

import android.view.View
import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CalendarDialog
import com.zenvolix.bestlink.constants.Constants
import com.zenvolix.bestlink.entity.SleepGesturePack
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyDataParser
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.fillSleepActivityRangeDailyChartData
import com.zenvolix.bestlink.tools.safeCancel
import com.github.mikephil.charting.charts.LineChart
import com.jstudio.jkit.getDayOfMonth
import com.jstudio.jkit.getMonth
import com.jstudio.jkit.getYear
import com.jstudio.jkit.gone
import com.jstudio.jkit.toPatternString
import com.jstudio.jkit.visible
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp
import rxhttp.wrapper.param.RxHttpNoBodyParam
import java.util.Calendar

fun SleepActivityGestureActivity.previous() {
    // Calendar.add rolls over month and year, so March 1 minus one day gives the last day of
    // February.
    dayCalendar.add(Calendar.DATE, -1)
    onSetDateAndData()
}

fun SleepActivityGestureActivity.next() {
    dayCalendar.add(Calendar.DATE, 1)
    onSetDateAndData()
}

fun SleepActivityGestureActivity.pickDate() {
    val calendar = dayCalendar
    // With no selected family id, no dialog opens.
    val uid = UserConfigMMKV.selectedFamilyId ?: return

    val startCalendar = com.haibin.calendarview.Calendar()
    startCalendar.year = calendar.getYear()
    // The dialog calendar counts months from 1, while java.util.Calendar counts from 0, so March
    // (2) becomes 3; the callback subtracts the 1 again.
    startCalendar.month = calendar.getMonth() + 1
    startCalendar.day = calendar.getDayOfMonth()

    CalendarDialog.newSelectedDateDialog("sleep_gesture", uid, startCalendar) {
        // calendar is the activity's dayCalendar itself, so this set moves the shown date
        // directly.
        calendar.set(it.year, it.month - 1, it.day)
        onSetDateAndData()
    }.show(supportFragmentManager, null)
}

fun SleepActivityGestureActivity.fetchDailyData() {
    val uid = UserConfigMMKV.selectedFamilyId ?: return
    // Cancelling the running load keeps a slower response for an older day from overwriting the
    // chart after the date changes.
    loadChartJob.safeCancel()

    loadChartJob = rxLifeScope.execute({
        val map = hashMapOf<String, Any>()
        map["uid"] = uid
        map["measureItemType"] = "sleep_gesture"
        map["timeScale"] = Constants.Project.DATA_TIME_INTERVAL
        map["date"] = dayCalendar.toPatternString("yyyy-MM-dd")
        // encrypted request, response body is decrypted by the decoder
        val request = RxHttp.getEncrypt("/measure/getDaily") as RxHttpNoBodyParam
        request.addAll(map)
        request.addHeader("decrypt", "1")
        request.setDecoderEnabled(true)
        val result = request
            .toParser(object : BodyDataParser<SleepGesturePack>() {})
            .await()

        // A null list is treated as empty, so the chart is still redrawn and the placeholders are
        // shown.
        val dataList = result.valueList ?: arrayListOf()
        fillSleepActivityRangeDailyChartData(
            dayCalendar,
            dataList,
            this@fetchDailyData,
            findViewById<LineChart>(R.id.chartDaily)
        )

        val lastOrNull = dataList.lastOrNull()
        if (lastOrNull == null) {
            setTouchInfo("--:--", "--")
        } else {
            // The last entry supplies the touch info, and value1 is truncated, so 3.7 shows as
            // "3".
            setTouchInfo(lastOrNull.recordTime.toPatternString("HH:mm"), lastOrNull.value1.toInt().toString())
        }
    }, {
        // A failed load clears the chart so the previous day is not shown under the new date.
        fillSleepActivityRangeDailyChartData(
            dayCalendar,
            arrayListOf(),
            this@fetchDailyData,
            findViewById<LineChart>(R.id.chartDaily)
        )
        setTouchInfo("--:--", "--")
    }, {
        // This callback shows the loading layout, and the next one hides it.
        findViewById<View>(R.id.chartLoadingLayout).visible()
    }, {
        findViewById<View>(R.id.chartLoadingLayout).gone()
    })
}
