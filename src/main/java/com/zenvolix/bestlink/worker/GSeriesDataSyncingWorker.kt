/*
 * Converts health records read from a watch into per-metric MeasureData lists and uploads them to
 * the backend in batches. doWork runs only for one connection state, then blocks on a coroutine
 * that fills a Result holder. The handle methods fill list fields on the worker and skip samples
 * not newer than per-metric upload times kept in MMKV through the companion. uploadData then posts
 * each non-empty list through batchCommit and moves a stored time forward only when that post
 * succeeds, so the handle methods must run before uploadData.
 */
package com.zenvolix.bestlink.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zenvolix.bestlink.entity.MeasureData
import com.zenvolix.bestlink.entity.SingleSportRecordData
import com.zenvolix.bestlink.entity.StandardSleep
import com.zenvolix.bestlink.mmkv.int
import com.zenvolix.bestlink.mmkv.long
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.network.postRequest
import com.zenvolix.bestlink.network.toResultBody
import com.zenvolix.bestlink.tools.setTimeData
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.TimeKit
import com.evmero.protocol.model.datas.OriginData3
import com.evmero.protocol.model.datas.SleepData
import com.evmero.protocol.model.datas.SleepPrecisionData
import com.evmero.protocol.model.datas.TemptureData
import java.io.IOException
import java.util.Calendar
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import rxhttp.tryAwait

/**
 * G系列设备的数据同步Worker
 */
class GSeriesDataSyncingWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    /**
     * Each property is a delegate backed by WorkerController.dataSyncingConfigMMKV, so reads and
     * writes go to that store under the quoted key and keep their values between worker runs.
     */
    companion object {
        /**
         * These three record which day (year plus day of year) the last upload pass ran and how
         * many records were read that day; uploadData writes all three after its uploads, whether
         * or not they succeeded.
         */
        internal var lastSyncThatDayInYear by WorkerController.dataSyncingConfigMMKV.int("last_sync_that_day_in_year")
        internal var lastSyncThatDayOfYear by WorkerController.dataSyncingConfigMMKV.int("last_sync_that_day_of_year")
        internal var lastSyncThatDayReadCount by WorkerController.dataSyncingConfigMMKV.int("last_sync_that_day_read_count")
        internal var lastSyncFiveMinuteCompleteTime by WorkerController.dataSyncingConfigMMKV.long("last_five_min_complete_time")
        /**
         * Each *UploadTime is a watermark in epoch milliseconds: the handle methods keep only
         * samples strictly newer than it, and uploadData raises it to the newest uploaded
         * recordTime after a successful batch.
         */
        var hrUploadTime by WorkerController.dataSyncingConfigMMKV.long("heart_rate_time")
        var bpUploadTime by WorkerController.dataSyncingConfigMMKV.long("bp_time")
        var bsUploadTime by WorkerController.dataSyncingConfigMMKV.long("bs_time")
        var tempUploadTime by WorkerController.dataSyncingConfigMMKV.long("temp_time")
        var spo2hUploadTime by WorkerController.dataSyncingConfigMMKV.long("spo2h_time")
        var sportUploadTime by WorkerController.dataSyncingConfigMMKV.long("sport_time")
        var singleSportUploadTime by WorkerController.dataSyncingConfigMMKV.long("single_sport_time")
        var sleepUploadTime by WorkerController.dataSyncingConfigMMKV.long("sleep_time")
        var sleepApneaUploadTime by WorkerController.dataSyncingConfigMMKV.long("sleep_apnea_time")
        var respiratoryUploadTime by WorkerController.dataSyncingConfigMMKV.long("respiratory_time")
        var sleepHypoxiaUploadTime by WorkerController.dataSyncingConfigMMKV.long("sleep_hypoxia_time")
        var cardiacLoadUploadTime by WorkerController.dataSyncingConfigMMKV.long("cardiac_load_time")
        var sleepGestureUploadTime by WorkerController.dataSyncingConfigMMKV.long("sleep_gesture_time")
    }

    /**
     * Per-metric buffers filled by the handle methods and read by uploadData; a buffer keeps its
     * contents until a handle method clears it.
     */
    private var bpList: MutableList<MeasureData> = arrayListOf()
    private var bsList: MutableList<MeasureData> = arrayListOf()
    private var tempList: MutableList<MeasureData> = arrayListOf()
    private var spo2hList: MutableList<MeasureData> = arrayListOf()
    private var hrList: MutableList<MeasureData> = arrayListOf()
    private var sportList: MutableList<MeasureData> = arrayListOf()
    private var sleepList: MutableList<MeasureData> = arrayListOf()
    private var standardSleepList: MutableList<MeasureData> = arrayListOf()
    private var apneaList: MutableList<MeasureData> = arrayListOf()
    private var respiratoryList: MutableList<MeasureData> = arrayListOf()
    private var hypoxiaList: MutableList<MeasureData> = arrayListOf()
    private var cardiacLoadList: MutableList<MeasureData> = arrayListOf()
    private var gestureList: MutableList<MeasureData> = arrayListOf()

    /**
     * The returned Result is whatever the coroutine stores in the holder; nothing is read from the
     * device on the failure path.
     */
    override fun doWork(): Result {
        val liveConnectingDeviceState = BaseService.liveConnectingDeviceState.value

        // Any connection state other than 139 ends the run at once with failure.
        if (liveConnectingDeviceState != 139) {
            return Result.failure()
        }
        // postValue is used because doWork runs off the main thread; the value 2 is posted before
        // syncing begins.
        WorkerController.liveSyncState.postValue(2)

        // The sync itself (read from the watch, upload, advance the start points) is runGSeriesSync.
        val result = Ref.ObjectRef<Result>()
        // runBlocking keeps the worker thread busy until the coroutine finishes, so result.element
        // is set before it is returned.
        runBlocking { runGSeriesSync(this, result) }
        return result.element
    }

    /**
     * Clears the per-minute and five-minute buffers (but not tempList), then appends every sample
     * newer than its watermark, and returns the largest five-minute slot index since local
     * midnight seen among the records.
     */
    internal fun handleFiveMinuteData(
        originalFiveData: List<OriginData3>,
        today: Calendar,
    ): Int {
        // Stays 0 when no record falls after today's midnight, so an empty input or only older
        // records return 0.
        var lastIndexOfFiveMinutes = 0
        // 处理五分钟的数据
        today.timeInMillis = System.currentTimeMillis()
        // Moves the calendar to 00:00:00.000 today; the caller's Calendar is changed too, and
        // uploadData later reads its year and day of year.
        TimeKit.setTime(today, 0, 0, 0, 0)
        val todayMillisecondToInt = today.timeInMillis
        val recordTimeCalendar = Calendar.getInstance()

        bpList.clear()
        bsList.clear()
        apneaList.clear()
        spo2hList.clear()
        respiratoryList.clear()
        hypoxiaList.clear()
        cardiacLoadList.clear()
        gestureList.clear()

        hrList.clear()
        sportList.clear()
        originalFiveData.forEach { data ->
            recordTimeCalendar.setTimeData(data.getmTime())

            // Slot index is whole five-minute steps past midnight, e.g. a record at 08:12:30 gives
            // 29,550,000 / 300,000 = 98.5, truncated to 98.
            if (recordTimeCalendar.timeInMillis > todayMillisecondToInt) {
                val timeOfIndex = recordTimeCalendar.timeInMillis
                val pickTimeMiliSecond = (timeOfIndex - todayMillisecondToInt) / 300000
                // 挑选出最大的Time
                val startIndex = pickTimeMiliSecond.toInt()
                if (startIndex > lastIndexOfFiveMinutes) {
                    lastIndexOfFiveMinutes = startIndex
                }
            }

            // 每组数据包含五个一分钟的数值
            for (minuteIndex in 0 until 5) {
                // Each record holds five one-minute values; minute i is timestamped at record time
                // + i × 60,000 ms, so index 4 lands four minutes after the record time.
                val cardiacLode = data.cardiacLoads[minuteIndex]
                if (cardiacLode != 0 && recordTimeCalendar.timeInMillis + 1000 * 60 * minuteIndex > cardiacLoadUploadTime) {
                    cardiacLoadList.add(
                        MeasureData(
                            null, 0, null, null, recordTimeCalendar.timeInMillis + minuteIndex * 60 * 1000L,
                            null, null,
                            cardiacLode.toDouble(), null, null, null
                        )
                    )
                }

                // A heart-rate value of 0 is skipped, as are values whose minute timestamp is not
                // after hrUploadTime.
                val hr = data.ppgs[minuteIndex]
                if (hr != 0 && recordTimeCalendar.timeInMillis + 1000 * 60 * minuteIndex > hrUploadTime) {
                    this@GSeriesDataSyncingWorker.hrList.add(
                        MeasureData(
                            null, 0, null, null, recordTimeCalendar.timeInMillis + minuteIndex * 60 * 1000L,
                            null, null,
                            hr.toDouble(), null, null, null
                        )
                    )
                }

                // Breathing rates of 0 or of 100 and above are dropped, so only 1 to 99 are kept.
                val br = data.resRates[minuteIndex]
                if (br != 0 && br < 100 && recordTimeCalendar.timeInMillis + 1000 * 60 * minuteIndex > respiratoryUploadTime) {
                    respiratoryList.add(
                        MeasureData(
                            null, 0, null, null, recordTimeCalendar.timeInMillis + minuteIndex * 60 * 1000L,
                            null, null,
                            br.toDouble(), null, null, null
                        )
                    )
                }

                // Blood-oxygen samples also carry that minute's heart-rate value as their second
                // numeric field.
                val spo2h = data.oxygens[minuteIndex]
                if (spo2h > 0 && recordTimeCalendar.timeInMillis + 1000 * 60 * minuteIndex > spo2hUploadTime) {
                    spo2hList.add(
                        MeasureData(
                            null, 0, null, null, recordTimeCalendar.timeInMillis + minuteIndex * 60 * 1000L,
                            null, null,
                            spo2h.toDouble(), data.ppgs[minuteIndex].toDouble(), null, null
                        )
                    )
                }
            }

            // 以上数据每分钟一个值，以下数据每五分钟一个值
            recordTimeCalendar.let {
                // The calendar is set again from the record time before each five-minute metric,
                // so every one of them uses the record time itself, not a minute offset.
                it.setTimeData(data.getmTime())
                // tempList is appended to here without being cleared first, so temperatures left
                // over from an earlier call stay in the buffer.
                if (it.timeInMillis > tempUploadTime && data.tempOne > 0) {
                    tempList.add(
                        MeasureData(
                            null,
                            0,
                            null,
                            null,
                            it.timeInMillis,
                            null,
                            null,
                            data.tempOne.toDouble(),
                            null,
                            null,
                            null
                        )
                    )
                }
                it.setTimeData(data.getmTime())
                if (it.timeInMillis > bsUploadTime && data.bloodGlucose != 0f) {
                    // Blood glucose is kept only when it is non-zero, with 4.0 passed as the
                    // second numeric field.
                    bsList.add(
                        MeasureData(
                            null,
                            0,
                            null,
                            null,
                            it.timeInMillis,
                            null,
                            null,
                            data.bloodGlucose.toDouble(),
                            4.0,
                            null,
                            null
                        )
                    )
                }

                it.setTimeData(data.getmTime())
                if (it.timeInMillis > bpUploadTime) {
                    // A blood-pressure entry is kept when either value is non-zero, storing high
                    // then low.
                    if (data.highValue != 0 || data.lowValue != 0) {
                        bpList.add(
                            MeasureData(
                                null,
                                0,
                                null,
                                null,
                                it.timeInMillis,
                                null,
                                null,
                                data.highValue.toDouble(),
                                data.lowValue.toDouble(),
                                null,
                                null
                            )
                        )
                    }
                }

                it.setTimeData(data.getmTime())
                if (it.timeInMillis > sportUploadTime) {
                    // Kept when any of calories, distance or steps is non-zero; calories and
                    // distance are multiplied by 1000 before storing, e.g. 0.25 becomes 250.0.
                    if (data.calValue != 0.0 || data.disValue != 0.0 || data.stepValue != 0) {
                        sportList.add(
                            MeasureData(
                                null,
                                0,
                                null,
                                null,
                                it.timeInMillis, null, null,
                                data.stepValue.toDouble(),
                                data.calValue * 1000, data.disValue * 1000,
                                null
                            )
                        )
                    }
                }
            }
        }
        // The caller gets the latest slot reached today, between 0 and 287 for records within the
        // day.
        return lastIndexOfFiveMinutes
    }

    /**
     * Rebuilds tempList from dedicated temperature records, replacing anything
     * handleFiveMinuteData put there, and returns the latest five-minute slot since midnight in
     * the same way.
     */
    internal fun handleTemperatureData(
        originalFiveData: List<TemptureData>,
        today: Calendar,
    ): Int {
        var lastIndexOfFiveMinutes = 0
        // 处理五分钟的数据
        today.timeInMillis = System.currentTimeMillis()
        TimeKit.setTime(today, 0, 0, 0, 0)
        val todayMillisecondToInt = today.timeInMillis
        val recordTimeCalendar = Calendar.getInstance()

        // Clearing first means that a call after handleFiveMinuteData discards the temperatures
        // that method added.
        tempList.clear()
        originalFiveData.forEach { data ->
            recordTimeCalendar.setTimeData(data.getmTime())

            if (recordTimeCalendar.timeInMillis > todayMillisecondToInt) {
                val timeOfIndex = recordTimeCalendar.timeInMillis
                val pickTimeMiliSecond = (timeOfIndex - todayMillisecondToInt) / 300000
                val startIndex = pickTimeMiliSecond.toInt()
                if (startIndex > lastIndexOfFiveMinutes) {
                    lastIndexOfFiveMinutes = startIndex
                }
            }

            // Only positive temperatures newer than tempUploadTime are kept.
            recordTimeCalendar.setTimeData(data.getmTime())
            if (recordTimeCalendar.timeInMillis > tempUploadTime) {
                if (data.tempture > 0f) {
                    tempList.add(
                        MeasureData(
                            null,
                            0,
                            null,
                            null,
                            recordTimeCalendar.timeInMillis,
                            null,
                            null,
                            data.tempture.toDouble(),
                            null,
                            null,
                            null
                        )
                    )
                }
            }
        }
        return lastIndexOfFiveMinutes
    }

    /**
     * Builds one StandardSleep per sleep record, rewrites each record's sleepLine in place, and
     * stores the results as JSON in the standardSleepList field with recordTime set to the
     * fall-asleep time.
     */
    @Throws(IOException::class)
    internal fun handleSleepData(originalSleepData: List<SleepData>) {
        val recordTimeCalendar = Calendar.getInstance()
        val standardSleepList = mutableListOf<StandardSleep>()
        originalSleepData.forEach { data ->
            recordTimeCalendar.set(Calendar.MILLISECOND, 0)
            // Calendar months are zero-based, hence month - 1; milliseconds were zeroed above
            // because this set call leaves them unchanged.
            recordTimeCalendar.set(
                data.sleepDown.year, data.sleepDown.month - 1, data.sleepDown.day,
                data.sleepDown.hour, data.sleepDown.minute, data.sleepDown.second
            )
            val timeDown = recordTimeCalendar.timeInMillis
            recordTimeCalendar.set(
                data.sleepUp.year, data.sleepUp.month - 1, data.sleepUp.day, data.sleepUp.hour,
                data.sleepUp.minute, data.sleepUp.second
            )
            val timeUp = recordTimeCalendar.timeInMillis
            val stringBuilder = StringBuilder()

            // Precision records remap each state digit (0→1, 1→0, 2→3, anything else→2) and supply
            // otherDuration; other records repeat each state five times, e.g. "01" becomes
            // "[00000, 11111]", which the digit filter reduces to "0000011111", and use 0 as
            // otherDuration.
            val otherDuration = when (data) {
                is SleepPrecisionData -> {
                    // 转换睡眠状态编码
                    data.sleepLine.forEach {
                        when (it.toString()) {
                            "0" -> {
                                stringBuilder.append("1")
                            }

                            "1" -> {
                                stringBuilder.append("0")
                            }

                            "2" -> {
                                stringBuilder.append("3")
                            }

                            else -> {
                                stringBuilder.append("2")
                            }
                        }
                    }
                    data.sleepLine = stringBuilder.toString()
                    data.otherDuration
                }

                else -> {
                    // 每个状态重复五次，只保留数字
                    data.sleepLine.map { "$it$it$it$it$it" }.toString()
                        .filter { it.isDigit() }
                        .let {
                            data.sleepLine = it
                        }
                    0
                }

            }

            // The date string comes from the fall-asleep time, so a night starting before midnight
            // is dated to the earlier day.
            val date = TimeKit.toPatternString(timeDown, "yyyy-MM-dd")
            // The sleep-time fields and otherDuration are each multiplied by 60 before they go
            // into StandardSleep.
            val totalDuration = data.allSleepTime * 60
            val lightDuration = data.lowSleepTime * 60
            val deepDuration = data.deepSleepTime * 60
            val sleepState = data.sleepLine
            standardSleepList.add(
                StandardSleep(
                    date, timeDown, timeUp,
                    totalDuration,
                    lightDuration,
                    deepDuration,
                    otherDuration * 60, 0,
                    timeDown, sleepState
                )
            )

            // The field is cleared and rebuilt from the whole local list on every pass, so after
            // the loop it holds one entry per input record; with empty input the loop never runs
            // and the field keeps its previous contents.
            this.standardSleepList.clear()
            if (standardSleepList.isNotEmpty()) {
                this.standardSleepList =
                    standardSleepList.map {
                        MeasureData(
                            null,
                            0,
                            JsonKit.parseToJson(it),
                            null,
                            it.recordTime,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null
                        )
                    }.toMutableList()
            }
        }
    }

    /**
     * Null or empty input returns at once.
     */
    internal fun handleSportData(originalSportData: MutableList<SingleSportRecordData>?) {
        if (originalSportData.isNullOrEmpty()) {
            return
        }

        // Sorting orders the records by recordTime in place, oldest first.
        if (originalSportData.size > 1) {
            originalSportData.sortBy { it.recordTime }
        }
    }

    /**
     * @return 睡眠姿势数据的上传时间
     */
    internal suspend fun uploadData(
        today: Calendar,
        dataCountOfToday: Int
    ): Long = coroutineScope {
        // 上传数据至后台，依次请求
        if (bpList.isNotEmpty()) {
            // Each block posts one list and advances that metric's watermark only if batchCommit
            // returned true and the newest recordTime is positive and beyond the stored value; a
            // failed post leaves the watermark unchanged, so the same samples are collected again
            // on the next run.
            val lastDataRecordTime = bpList.maxByOrNull { item -> item.recordTime }?.recordTime ?: 0L
            val result = batchCommit(bpList, "bp")
            // Requests run one after another in this order; a failure in one block does not stop
            // the blocks after it.
            if (result && lastDataRecordTime > 0 && lastDataRecordTime > bpUploadTime) {
                bpUploadTime = lastDataRecordTime
                LogKit.d(javaClass.simpleName, "upload bpList, size: ${bpList.size}")
            }
        }

        if (tempList.isNotEmpty()) {
            val lastDataRecordTime = tempList.maxByOrNull { it.recordTime }?.recordTime ?: 0L
            val result = batchCommit(tempList, "tw")
            if (result && lastDataRecordTime > 0 && lastDataRecordTime > tempUploadTime) {
                tempUploadTime = lastDataRecordTime

                LogKit.d(javaClass.simpleName, "upload tempList, size: ${tempList.size}")
            }

        }

        if (bsList.isNotEmpty()) {
            val lastDataRecordTime = bsList.maxByOrNull { item -> item.recordTime }?.recordTime ?: 0L
            val result = batchCommit(bsList, "bs")
            if (result && lastDataRecordTime > 0 && lastDataRecordTime > bsUploadTime) {
                bsUploadTime = lastDataRecordTime

                LogKit.d(javaClass.simpleName, "upload bsList, size: ${bsList.size}")
            }

        }

        if (spo2hList.isNotEmpty()) {
            val lastDataRecordTime = spo2hList.maxByOrNull { item -> item.recordTime }?.recordTime ?: 0L
            val result = batchCommit(spo2hList, "spo2")
            if (result && lastDataRecordTime > 0 && lastDataRecordTime > spo2hUploadTime) {
                spo2hUploadTime = lastDataRecordTime

                LogKit.d(javaClass.simpleName, "upload spo2hList, size: ${spo2hList.size}")
            }

        }

        if (hrList.isNotEmpty()) {
            val lastDataRecordTime = hrList.maxByOrNull { item -> item.recordTime }?.recordTime ?: 0L
            val result = batchCommit(hrList, "heart_rate")
            if (result && lastDataRecordTime > 0 && lastDataRecordTime > hrUploadTime) {
                hrUploadTime = lastDataRecordTime

                LogKit.d(javaClass.simpleName, "upload hrList, size: ${hrList.size}")

            }

        }

        if (sportList.isNotEmpty()) {
            val lastDataRecordTime = sportList.maxByOrNull { item -> item.recordTime }?.recordTime ?: 0L
            val result = batchCommit(sportList, "sport")
            if (result && lastDataRecordTime > 0 && lastDataRecordTime > sportUploadTime) {
                sportUploadTime = lastDataRecordTime

                LogKit.d(javaClass.simpleName, "upload sportList, size: ${sportList.size}")

            }

        }


        if (respiratoryList.isNotEmpty()) {
            val lastDataRecordTime = respiratoryList.maxByOrNull { item -> item.recordTime }?.recordTime ?: 0L
            val result = batchCommit(respiratoryList, "respiratory")
            if (result && lastDataRecordTime > 0 && lastDataRecordTime > respiratoryUploadTime) {
                respiratoryUploadTime = lastDataRecordTime

                LogKit.d(javaClass.simpleName, "upload respiratoryList, size: ${respiratoryList.size}")

            }

        }
        if (cardiacLoadList.isNotEmpty()) {
            val lastDataRecordTime = cardiacLoadList.maxByOrNull { item -> item.recordTime }?.recordTime ?: 0L
            val result = batchCommit(cardiacLoadList, "cardiac_load")
            if (result && lastDataRecordTime > 0 && lastDataRecordTime > cardiacLoadUploadTime) {
                cardiacLoadUploadTime = lastDataRecordTime

                LogKit.d(javaClass.simpleName, "upload cardiacLoadList, size: ${cardiacLoadList.size}")

            }

        }
        if (sleepList.isNotEmpty()) {
            val lastDataRecordTime = sleepList.maxByOrNull { item -> item.recordTime }?.recordTime ?: 0L
            val result = batchCommit(sleepList, "sleep")
            if (result && lastDataRecordTime > 0 && lastDataRecordTime > sleepUploadTime) {
                sleepUploadTime = lastDataRecordTime

                LogKit.d(javaClass.simpleName, "upload sleepList, size: ${sleepList.size}")

            }
        }

        // Standard sleep entries advance sleepUploadTime, the same watermark used for sleepList,
        // so whichever uploads the later record wins.
        if (standardSleepList.isNotEmpty()) {
            val lastDataRecordTime = standardSleepList.maxByOrNull { item -> item.recordTime }?.recordTime ?: 0L
            val result = batchCommit(standardSleepList, "sleep_standard")
            if (result && lastDataRecordTime > 0 && lastDataRecordTime > sleepUploadTime) {
                sleepUploadTime = lastDataRecordTime
                LogKit.d(javaClass.simpleName, "upload standardSleepList, size: ${standardSleepList.size}")
            }
        }

        // 记录本次同步的日期和当天读取的数据数量
        lastSyncThatDayInYear = TimeKit.getYear(today)
        // These are written after all uploads whatever the outcomes; dataCountOfToday is stored as
        // given.
        lastSyncThatDayOfYear = today[Calendar.DAY_OF_YEAR]
        lastSyncThatDayReadCount = dataCountOfToday

        // 睡眠呼吸暂停、睡眠低氧、睡眠姿势数据未上传
        sleepApneaUploadTime
        sleepHypoxiaUploadTime

        // The returned value is the stored sleep-gesture upload time, read as it is; nothing in
        // this method changes it.
        return@coroutineScope sleepGestureUploadTime
    }

    /**
     * Returns true only when the batch request produced a parsed response; an empty list or a
     * missing user uid returns false without any request.
     */
    private suspend fun batchCommit(data: List<MeasureData>, measureType: String): Boolean {
        if (data.isEmpty()) {
            return false
        }
        // The uid comes from the stored user; with no logged-in user nothing is sent.
        val uid = UserConfigMMKV.user?.uid ?: return false
        val params = HashMap<String, Any>()
        params["measureDataList"] = data
        params["measureItemType"] = measureType
        params["series"] = "bestlink-g"
        params["uid"] = uid
        LogKit.w(javaClass.simpleName, "提交数据 measureType: $measureType")
        // Each batch is posted with 30-second connect, read and write timeouts; tryAwait yields
        // null instead of throwing when the request fails, and that null becomes false.
        return postRequest("/measure/uploadBatch", params)
            .connectTimeout(30_000)
            .readTimeout(30_000)
            .writeTimeout(30_000)
            .toResultBody<Any>()
            .tryAwait() != null
    }

}
