/*
 * Extension functions on SleepHypoxiaDataActivity drive its daily sleep hypoxia chart for the
 * selected family member. previous, next and the date dialog all change the activity's shared
 * dayCalendar, then call onSetDateAndData. fetchDailyData reads that calendar, requests one day of
 * records, fills the LineChart and shows the last record as touch info. On error it draws an empty
 * chart with placeholders. Each fetch first cancels the earlier loadChartJob.
 */
package com.zenvolix.bestlink.module.data.sleep

import androidx.lifecycle.rxLifeScope
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.basic.CalendarDialog
import com.zenvolix.bestlink.constants.Constants
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.execute
import com.zenvolix.bestlink.tools.fillSleepHypoxiaDailyChartData
import com.zenvolix.bestlink.tools.safeCancel
import com.github.mikephil.charting.charts.LineChart
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.UIKit
import rxhttp.toParser
import rxhttp.wrapper.param.RxHttp
import java.util.Calendar

/**
 * Moves dayCalendar back one day and reloads; Calendar.add rolls month and year boundaries.
 */
internal fun SleepHypoxiaDataActivity.previous() {
    dayCalendar.add(Calendar.DATE, -1)
    onSetDateAndData()
}

internal fun SleepHypoxiaDataActivity.next() {
    dayCalendar.add(Calendar.DATE, 1)
    onSetDateAndData()
}

internal fun SleepHypoxiaDataActivity.pickDate() {
    // Same Calendar object as the activity's, so the dialog callback changes the activity's date.
    val dayCalendar = dayCalendar
    // Without a selected family no dialog is shown.
    val selectedFamilyId = UserConfigMMKV.selectedFamilyId ?: return
    val calendar = com.haibin.calendarview.Calendar()
    calendar.year = TimeKit.getYear(dayCalendar)
    // java.util.Calendar months start at 0 while the dialog expects 1 to 12, so March (2) becomes
    // 3.
    calendar.month = TimeKit.getMonth(dayCalendar) + 1
    calendar.day = TimeKit.getDayOfMonth(dayCalendar)
    val f = CalendarDialog.newSelectedDateDialog(
        "sleep_hypoxia",
        selectedFamilyId,
        calendar
    ) {
        // Converts the picked 1-based month back, e.g. 3 becomes 2, and sets year, month and day.
        dayCalendar[it.year, it.month - 1] = it.day
        onSetDateAndData()
    }
    f.show(supportFragmentManager, null)
}

internal fun SleepHypoxiaDataActivity.fetchDailyData() {
    // Without a selected family nothing is requested and the chart is left as it is.
    val selectedFamilyId = UserConfigMMKV.selectedFamilyId ?: return
    loadChartJob.safeCancel()
    loadChartJob =
        rxLifeScope.execute(
            {
                val params = hashMapOf<String, Any>(
                    "uid" to selectedFamilyId,
                    "measureItemType" to "sleep_hypoxia",
                    "timeScale" to Constants.Project.DATA_TIME_INTERVAL,
                    "date" to TimeKit.toPatternString(dayCalendar, "yyyy-MM-dd"),
                )
                // encrypted request, response body is decrypted by the decoder
                val pack = RxHttp.getEncrypt("/measure/getDaily")
                    .apply {
                        addAll(params)
                        addHeader("decrypt", "1")
                        setDecoderEnabled(true)
                    }
                    .toParser(SleepHypoxiaPackParser())
                    .await()
                // A null list is treated as empty, so the chart is cleared and placeholders are
                // shown.
                val valueList = pack.valueList ?: ArrayList()
                fillSleepHypoxiaDailyChartData(
                    dayCalendar,
                    valueList,
                    this@fetchDailyData,
                    findViewById<LineChart>(R.id.chartDaily)
                )
                // The last record in the list gives the touch info; value1 is truncated, e.g. 93.7
                // shows as "93".
                val hypoxia = valueList.lastOrNull()
                if (hypoxia == null) {
                    setTouchInfo("--:--", "--")
                } else {
                    setTouchInfo(
                        TimeKit.toPatternString(hypoxia.recordTime, "HH:mm"),
                        "${hypoxia.value1.toInt()}"
                    )
                }
            },
            {
                // On error the chart is redrawn empty rather than keeping the previous day's data.
                fillSleepHypoxiaDailyChartData(
                    dayCalendar,
                    ArrayList(),
                    this@fetchDailyData,
                    findViewById<LineChart>(R.id.chartDaily)
                )
                setTouchInfo("--:--", "--")
            },
            {
                // The third block shows the loading layout and the fourth hides it.
                UIKit.visible(findViewById(R.id.chartLoadingLayout))
            },
            {
                UIKit.gone(findViewById(R.id.chartLoadingLayout))
            }
        )
}
