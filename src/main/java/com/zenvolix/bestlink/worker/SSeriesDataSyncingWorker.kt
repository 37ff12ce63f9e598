/*
 * Background WorkManager job that copies health records from the S-series device into MeasureData
 * rows and uploads them in batches to the measure upload endpoint. doWork first starts the SpO2
 * chain. It then asks the device for per-type day counts, and for each non-zero count reads that
 * many step, sleep and heart-rate records, pairing reads with end calls and filling the instance
 * lists. Device callbacks are bridged with suspendCoroutine, so those reads run strictly one after
 * another. The SpO2 chain stays in SDK callbacks and doWork does not wait for it. Each type ends
 * in one batchCommit, after which sync state is posted and refresh events go out on EventBus.
 */
package com.zenvolix.bestlink.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkerParameters
import com.zenvolix.bestlink.entity.BasicSleep
import com.zenvolix.bestlink.entity.MeasureData
import com.zenvolix.bestlink.entity.PrecisionSleep
import com.zenvolix.bestlink.entity.StandardSleep
import com.zenvolix.bestlink.event.RefreshDataModule
import com.zenvolix.bestlink.event.RefreshHomeModule
import com.zenvolix.bestlink.module.connect.sSeries.SSeriesBleService
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.postRequest
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.TimeKit
import com.talbeto.sdk.Callback
import com.talbeto.sdk.bean.TGHealthData
import com.talbeto.sdk.bean.TGHeartRateData
import com.talbeto.sdk.bean.TGSleepData
import com.talbeto.sdk.bean.TGStepData
import com.talbeto.sdk.bean.TGSyncSpo2
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import rxhttp.toParser
import rxhttp.tryAwait
import java.util.Calendar

/**
 * A fresh instance is created for each run, so the counts and lists below only hold data from the
 * current sync.
 */
class SSeriesDataSyncingWorker(context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams) {

    /**
     * Day counts set by readHealthData and read by doWork straight after it. If the device reports
     * no summary they stay 0, and that type's upload is skipped.
     */
    private var hrDataNum = 0
    private var sleepDataNum = 0
    private var stepDataNum = 0
    /**
     * Resolved on first use, not at construction, so SSeriesBleService.sClient is only read once a
     * sync call is made.
     */
    private val sManager by lazy { SSeriesBleService.sClient.commandManager }

    /**
     * Filled only by addSleepToMeasureList.
     */
    private val sleepList = mutableListOf<BasicSleep>()

    /**
     * Cleared at the start of upLoadSleepData and then turned into JSON-carrying MeasureData rows
     * for the "sleep_standard" batch.
     */
    private val standardSleepList = mutableListOf<StandardSleep>()

    /**
     * Cleared at the start of each step upload and sent as one "sport" batch.
     */
    private val sportList = mutableListOf<MeasureData>()

    private val heartRateList = mutableListOf<MeasureData>()

    /**
     * Appended to by the SpO2 callback chain and committed once its non-history pass has ended.
     */
    private val spo2List = mutableListOf<MeasureData>()

    /**
     * Runs on the IO dispatcher. Any exception passed to resumeWithException by a step, sleep or
     * heart-rate call propagates out of doWork; otherwise it returns success.
     */
    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            LogKit.d(javaClass.simpleName, "work start")
            // State values are posted in the order 2, 4, 3. The 500 ms delay keeps 4 as the latest
            // value for half a second before 3 replaces it.
            WorkerController.liveSyncState.postValue(2)
            // Returns once the first SpO2 request is issued; the rest of that chain continues in
            // SDK callbacks independently of the reads below.
            upLoadSpo2Data()

            // The Boolean result is not checked; only the three counts it sets decide which
            // uploads run.
            readHealthData()
            if (stepDataNum > 0) upLoadStepData(stepDataNum)

            if (sleepDataNum > 0) upLoadSleepData(sleepDataNum)

            if (hrDataNum > 0) upLoadHeartRateData(hrDataNum)

            WorkerController.liveSyncState.postValue(4)
            EventBus.getDefault().post(RefreshHomeModule())
            EventBus.getDefault().post(RefreshDataModule())

            delay(500)
            WorkerController.liveSyncState.postValue(3)
            Result.success()
        }
    }

    /**
     * Resumes true after copying stepDay, sleepDay and heartRateDay into the count fields, false
     * for a null summary, or throws the SDK failure.
     */
    private suspend fun readHealthData(): Boolean {
        return suspendCoroutine {
            sManager.beginSyncHealth(object : Callback<TGHealthData?> {
                override fun onSuccess(healthData: TGHealthData?) {
                    // A null summary leaves all counts at their previous values, which are 0 on a
                    // fresh run.
                    if (null == healthData) {
                        it.resume(false)
                        return
                    }

                    stepDataNum = healthData.stepDay
                    sleepDataNum = healthData.sleepDay
                    hrDataNum = healthData.heartRateDay
                    LogKit.d("javaClass.simpleName", "$stepDataNum , $sleepDataNum, $hrDataNum")
                    it.resume(true)
                }

                override fun onFailure(p0: Throwable?) {
                    if (p0 == null) {
                        return
                    }
                    LogKit.d(javaClass.simpleName, "health data error")
                    it.resumeWithException(p0)
                }

            })
        }
    }

    /**
     * Reads num step records, one current record followed by num - 1 history records. Each read is
     * closed with the matching end call before its items are converted, and everything is uploaded
     * in one batch.
     */
    private suspend fun upLoadStepData(num: Int) {
        sportList.clear()
        LogKit.d(javaClass.simpleName, "upLoadStepData : $num")
        // The first read passes isHistory = false and the loop reads use the default true, so the
        // same order applies to every type.
        val firstStepData = readStepData(false)
        endSyncStepData(false)
        addStepToMeasureList(firstStepData)
        // Runs num - 1 times, e.g. num = 3 gives two history reads and num = 1 gives none.
        repeat((0 until num - 1).count()) {
            val data = readStepData()
            endSyncStepData()
            addStepToMeasureList(data)
        }
        batchCommit("sport", sportList)
    }

    /**
     * Resumes with the record or throws the SDK failure.
     */
    private suspend fun readStepData(isHistory: Boolean = true): TGStepData {
        return suspendCoroutine {
            LogKit.d(javaClass.simpleName, "read Step Data -his:$isHistory")
            sManager.beginSyncStep(isHistory, object : Callback<TGStepData?> {
                override fun onSuccess(p0: TGStepData?) {
                    if (p0 == null) {
                        return
                    }

                    it.resume(p0)
                }

                override fun onFailure(p0: Throwable?) {
                    if (p0 == null) {
                        return
                    }
                    it.resumeWithException(p0)
                }

            })
        }
    }

    /**
     * Each item covers activeTime minutes and sits at position index after the record's minute
     * offset.
     */
    private fun addStepToMeasureList(stepData: TGStepData) {
        stepData.items.forEachIndexed { index, bean ->
            if (bean.stepCount != 0) {
                // Example: minuteOffset 480, activeTime 15, index 2 gives (28800 + 1800) * 1000 =
                // 30,600,000 ms after date.
                val data = MeasureData(
                    startTime = stepData.date.time + (stepData.minuteOffset * 60 + bean.activeTime * index * 60) * 1000,
                    value1 = bean.stepCount.toDouble(),
                    value2 = bean.calories.toDouble(),
                    value3 = bean.distance.toDouble()
                )
                sportList.add(data)
            }
        }
    }

    /**
     * Resumes true when the device acknowledges the end of a step read, or throws the SDK failure.
     */
    private suspend fun endSyncStepData(isHistory: Boolean = true): Boolean {
        return suspendCoroutine {
            LogKit.d(javaClass.simpleName, "end sync step data -his:$isHistory")
            sManager.endSyncStep(isHistory, object : Callback<Void?> {
                override fun onSuccess(p0: Void?) {
                    it.resume(true)
                }

                override fun onFailure(p0: Throwable?) {
                    if (p0 == null) {
                        return
                    }

                    it.resumeWithException(p0)
                }

            })
        }
    }

    /**
     * Reads a current record and then num - 1 history records, converting each into a
     * StandardSleep.
     */
    private suspend fun upLoadSleepData(num: Int) {
        standardSleepList.clear()
        val firstSleepData = readSleepData(false)

        addSleepToMeasureListAsStandard(firstSleepData)

        repeat((0 until num - 1).count()) {
            val data = readSleepData()
            // Each history read is closed before its record is converted.
            endSyncSleepData()
            addSleepToMeasureListAsStandard(data)
        }

        // Each StandardSleep is serialized to JSON and carried in sleepSource, with its sleepDown
        // used as the row start time.
        val list = standardSleepList.map {
            val sleepDown = it.sleepDown
            val s = JsonKit.parseToJson(it)
            MeasureData(sleepSource = s, startTime = sleepDown)
        }

        batchCommit("sleep_standard", list)
    }

    /**
     * Builds one StandardSleep per device record, including a per-minute sleepLine string.
     */
    private fun addSleepToMeasureListAsStandard(sleepData: TGSleepData) {
        val calendar = Calendar.getInstance()
        val stringBuilder = StringBuilder()
        var wakeMinutes = 0
        calendar.timeInMillis = sleepData.date.time
        // one digit per minute; minutes with status 1 count toward the wake-up duration
        sleepData.items.forEach {
            // Each item adds duration characters, and a status outside 1..4 adds none. For
            // example, status 1 for 3 minutes then status 3 for 2 minutes gives "22200", with
            // wakeMinutes 3 and wakeupDuration 180 s.
            for (i in 0 until it.duration) {
                when (it.status) {
                    1 -> {
                        stringBuilder.append("2")
                        wakeMinutes += 1
                    }
                    2 -> stringBuilder.append("1")
                    3 -> stringBuilder.append("0")
                    4 -> stringBuilder.append("3")
                }
            }
        }

        // Minute totals become seconds. Example: endHour 7 and endMinute 30 put sleepUp (25200 +
        // 1800) * 1000 = 27,000,000 ms after date. sleepDown and recordTime both equal date.
        with(sleepData) {
            val sleep = StandardSleep(
                sleepDate = TimeKit.toPatternString(calendar.timeInMillis, "yyyy-MM-dd"),
                sleepDown = calendar.timeInMillis,
                sleepUp = date.time + (endHour * 60 * 60 + endMinute * 60) * 1000,
                allSleepTime = totalMinute * 60,
                deepSleepTime = deepMinute * 60,
                lowSleepTime = lightMinute * 60,
                remSleepTime = eyeMoveMinute * 60,
                recordTime = calendar.timeInMillis,
                sleepLine = stringBuilder.toString(),
                wakeupDuration = wakeMinutes * 60,
            )
            standardSleepList += sleep
        }
    }

    /**
     * Same per-minute walk as addSleepToMeasureListAsStandard but with a different digit for each
     * status. This version also stores wakeCount and derives the bedtime from the wake time.
     */
    private fun addSleepToMeasureList(sleepData: TGSleepData) {
        val calendar = Calendar.getInstance()
        val stringBuilder = StringBuilder()
        var wakeMinutes = 0
        calendar.timeInMillis = sleepData.date.time
        sleepData.items.forEach {
            for (i in 0 until it.duration) {
                when (it.status) {
                    1 -> {
                        stringBuilder.append("3")
                        wakeMinutes += 1
                    }
                    2 -> stringBuilder.append("0")
                    3 -> stringBuilder.append("1")
                    4 -> stringBuilder.append("2")
                }
            }
        }
        val sleep = PrecisionSleep()
        sleep.allSleepTime = sleepData.totalMinute * 60
        sleep.sleepDate = "${TimeKit.getYear(calendar)}-0${TimeKit.getMonth(calendar) + 1}-${TimeKit.getDayOfMonth(calendar)}"
        sleep.deepSleepTime = sleepData.deepMinute * 60
        sleep.lowSleepTime = sleepData.lightMinute * 60
        sleep.remSleepTime = sleepData.eyeMoveMinute * 60
        sleep.wakeupDuration = wakeMinutes * 60
        sleep.wakeCount = sleepData.wakeCount
        sleep.sleepLine = stringBuilder.toString()
        sleep.sleepUp = sleepData.date.time + (sleepData.endHour * 60 * 60 + sleepData.endMinute * 60) * 1000
        // Example: with totalMinute 420, sleepDown is 420 * 60 * 1000 = 25,200,000 ms before
        // sleepUp.
        sleep.sleepDown = sleep.sleepUp - sleepData.totalMinute * 60 * 1000
        sleep.recordTime = sleep.sleepDown
        sleepList.add(sleep)
    }

    /**
     * Resumes with the record or throws the SDK failure.
     */
    private suspend fun readSleepData(isHistory: Boolean = true): TGSleepData {
        return suspendCoroutine {
            LogKit.d(javaClass.simpleName, "read sleep data")
            sManager.beginSyncSleep(isHistory, object : Callback<TGSleepData?> {
                override fun onSuccess(p0: TGSleepData?) {
                    if (p0 == null) {
                        return
                    }
                    it.resume(p0)
                }

                override fun onFailure(p0: Throwable?) {
                    if (p0 == null) {
                        return
                    }
                    it.resumeWithException(p0)
                }

            })
        }
    }

    /**
     * Resumes true when the device acknowledges the end of a sleep read, or throws the SDK
     * failure.
     */
    private suspend fun endSyncSleepData(isHistory: Boolean = true): Boolean {
        return suspendCoroutine {
            LogKit.d(javaClass.simpleName, "end sync sleep data")
            sManager.endSyncSleep(isHistory, object : Callback<Void?> {
                override fun onSuccess(p0: Void?) {
                    it.resume(true)
                }

                override fun onFailure(p0: Throwable?) {
                    if (p0 == null) {
                        return
                    }
                    it.resumeWithException(p0)
                }

            })
        }
    }

    /**
     * Same current-then-history read order as the step upload, with each record closed before
     * conversion and everything committed as one "heart_rate" batch.
     */
    private suspend fun upLoadHeartRateData(num: Int) {
        LogKit.d("javaClass.simpleName", "upload heartRate data")
        heartRateList.clear()

        val firstHeartRateData = readHeartRateData(false)
        endSyncHRData(false)
        addHRToMeasureList(firstHeartRateData)

        repeat((0 until num - 1).count()) {
            val heartRate = readHeartRateData()
            endSyncHRData()
            addHRToMeasureList(heartRate)
        }

        batchCommit("heart_rate", heartRateList)
    }

    /**
     * Item offsets are cumulative, so i is a running minute count. Example: offsets 5 then 10 with
     * minuteOffset 60 give times (5 + 60) * 60000 and (15 + 60) * 60000 ms after date.
     */
    private fun addHRToMeasureList(hr: TGHeartRateData) {
        var i = 0
        hr.items.forEach { bean ->
            i += bean.offset

            val data = MeasureData(
                startTime = hr.date.time + (i * 60 + hr.minuteOffset * 60) * 1000,
                value1 = bean.data.toDouble()
            )
            heartRateList.add(data)
        }
    }

    /**
     * Resumes with the record or throws the SDK failure.
     */
    private suspend fun readHeartRateData(isHistory: Boolean = true): TGHeartRateData {
        return suspendCoroutine {
            LogKit.d("HEART RATE", "upload heartRate data his: $isHistory")
            sManager.beginSyncHeartRate(isHistory, object : Callback<TGHeartRateData?> {
                override fun onSuccess(p0: TGHeartRateData?) {
                    if (p0 == null) {
                        return
                    }
                    it.resume(p0)
                }

                override fun onFailure(p0: Throwable?) {
                    if (p0 == null) {
                        return
                    }
                    it.resumeWithException(p0)
                }

            })
        }
    }

    /**
     * Resumes true when the device acknowledges the end of a heart-rate read, or throws the SDK
     * failure.
     */
    private suspend fun endSyncHRData(isHistory: Boolean = true): Boolean {
        return suspendCoroutine {
            LogKit.d("HEART RATE", "end heartRate data: $isHistory")
            sManager.endSyncHeartRate(isHistory, object : Callback<Void?> {
                override fun onSuccess(p0: Void?) {
                    it.resume(true)
                }

                override fun onFailure(p0: Throwable?) {
                    if (p0 == null) {
                        return
                    }
                    it.resumeWithException(p0)
                }

            })
        }
    }

    /**
     * Recursive callback chain. History pages are read while the device reports more data, then a
     * single non-history read follows, and the collected list is committed after that read ends.
     */
    private fun upLoadSpo2Data(isHistory: Boolean = true) {
        LogKit.d(javaClass.simpleName, "upload spo2 data")
        sManager.beginSyncSpo2(isHistory, object : Callback<TGSyncSpo2?> {
            override fun onSuccess(p0: TGSyncSpo2?) {
                if (p0 == null) {
                    // A null history page switches to the non-history read. A null non-history
                    // page stops the chain without committing anything.
                    if (!isHistory) {
                        return
                    }

                    upLoadSpo2Data(false)
                } else {
                    LogKit.d("javaClass.simpleName", p0.toString())

                    p0.items.forEach {
                        // utcSeconds is seconds, so 90 becomes 90,000 ms.
                        val data = MeasureData(
                            startTime = it.utcSeconds.toLong() * 1000,
                            value1 = it.value.toDouble(),
                            value2 = it.heartRate.toDouble(),
                        )
                        spo2List.add(data)
                    }

                    // The next page is only requested after the device confirms the end of this
                    // one.
                    endSyncSpo2Data(isHistory) {
                        if (isHistory) {
                            if (p0.isHaveMoreData) {
                                upLoadSpo2Data(true)
                            } else {
                                upLoadSpo2Data(false)
                            }
                        } else {
                            // This runs inside an SDK callback with no coroutine scope, so
                            // runBlocking is used to call the suspend batchCommit.
                            runBlocking {
                                batchCommit("spo2", spo2List)
                            }
                        }
                    }
                }

            }

            override fun onFailure(p0: Throwable?) {
                if (p0 == null) {
                    return
                }
                LogKit.e("javaClass.simpleName", p0.toString())
            }

        })
    }

    /**
     * Calls nextData only after the device acknowledges the end; a failure is logged and the chain
     * stops there.
     */
    private fun endSyncSpo2Data(isHistory: Boolean = true, nextData: () -> Unit) {
        sManager.endSyncSpo2(isHistory, object : Callback<Void?> {
            override fun onSuccess(p0: Void?) {
                nextData()
            }

            override fun onFailure(p0: Throwable?) {
                if (p0 == null) {
                    return
                }
                LogKit.e("javaClass.simpleName", p0.toString())
            }

        })
    }

    /**
     * Returns false without a request for an empty list or when no user uid is stored. Otherwise
     * it posts one batch with 30 s connect, read and write timeouts.
     */
    private suspend fun batchCommit(measureType: String, data: List<MeasureData>): Boolean {
        if (data.isEmpty()) {
            return false
        }

        val uid = UserConfigMMKV.getUser()?.uid ?: return false

        val map = HashMap<String, Any>()
        map["measureDataList"] = data
        map["measureItemType"] = measureType
        map["series"] = "bestlink-s"
        map["uid"] = uid

        LogKit.w(javaClass.simpleName, "提交数据 measureType: $measureType")
        if (measureType == "sleep") {
            LogKit.d(javaClass.simpleName, data.first().toString())
        }

        // tryAwait yields null when the request fails, so the result converts to a plain success
        // flag instead of throwing.
        val result = postRequest("/measure/uploadBatch", map)
            .connectTimeout(30000)
            .readTimeout(30000)
            .writeTimeout(30000)
            .toParser(object : BodyParser<Any>() {})
            .tryAwait()
        return result != null
    }

    companion object {
        /**
         * A one-time request for this worker that only runs while a network connection is
         * available.
         */
        private val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
        private val uploadHDRequest = OneTimeWorkRequest.Builder(SSeriesDataSyncingWorker::class.java).setConstraints(constraints).build()
    }
}
