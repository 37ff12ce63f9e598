/*
 * Pulls health history from a connected A-series watch, turns each kind into MeasureData lists,
 * uploads them in batches, and clears the watch history only if no upload failed. doWork runs the
 * steps in a fixed order inside runBlocking. Sport, sleep, heart rate, blood pressure and the
 * combined record each go through handleDataBySport, which filters and converts raw SDK maps and
 * passes the result to batchCommit. ECG records follow when the SDK reports support. batchCommit
 * sets the uploadFailed flag, and doWork reads that flag before deleting anything on the watch.
 */
package com.zenvolix.bestlink.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.zenvolix.bestlink.entity.Ecg
import com.zenvolix.bestlink.entity.MeasureData
import com.zenvolix.bestlink.entity.StandardSleep
import com.zenvolix.bestlink.event.RefreshDataModule
import com.zenvolix.bestlink.event.RefreshHomeModule
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.module.connect.BaseService
import com.zenvolix.bestlink.module.connect.aSeries.ASeriesBleService
import com.zenvolix.bestlink.network.BodyParser
import com.zenvolix.bestlink.network.postRequest
import com.jstudio.jkit.JsonKit
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.TimeKit
import com.yucheng.ycbtsdk.AITools
import com.yucheng.ycbtsdk.YCBTClient
import com.yucheng.ycbtsdk.response.BleDataResponse
import java.util.Calendar
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import rxhttp.toParser
import rxhttp.tryAwait

/**
 * WorkManager builds a new Worker instance for each run, so uploadFailed starts false every time.
 */
class ASeriesDataSyncingWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {
        /**
         * Because it sits in the companion, every worker instance shares this one Calendar, and
         * judgeTimeBelongToWhichDate overwrites its time on each call.
         */
        private val tempCalendarForCalculator = Calendar.getInstance()
    }

    // 本次同步中是否有非空数据上传失败
    private var uploadFailed = false

    override fun doWork(): Result {
        // 仅在设备已连接(139)时同步
        val stateConnected = BaseService.liveConnectingDeviceState.value ?: return Result.failure()
        if (stateConnected != 139) {
            return Result.failure()
        }
        // 开始
        WorkerController.liveSyncState.postValue(2)
        LogKit.i(javaClass.simpleName, "WorkManager同步A手表数据 开始")
        // Worker calls doWork off the main thread, so blocking until the suspend steps finish is
        // how this code returns a plain Result.
        return runBlocking {
            var errCode = Result.failure()
            try {
                // 获取运动历史数据
                handleDataBySport(1282, ASeriesBleService.healthHistoryData(1282))
                // 获取睡眠历史数据
                handleDataBySport(1284, ASeriesBleService.healthHistoryData(1284))
                // 获取心率历史数据
                handleDataBySport(1286, ASeriesBleService.healthHistoryData(1286))
                // 获取血压历史数据
                handleDataBySport(1288, ASeriesBleService.healthHistoryData(1288))
                // 获取综合数据，从中提取血氧、呼吸率、心率变异、体温
                handleDataBySport(1289, ASeriesBleService.healthHistoryData(1289))

                // 获取ECG
                if (YCBTClient.isSupportFunction("isHasEcgRealUpload")) {
                    // A failed ECG upload sets uploadFailed through batchCommit, which then blocks
                    // the bulk delete below.
                    getEcgListAndUpload()
                }
                LogKit.i(javaClass.simpleName, "WorkManager同步A手表数据 成功")
                // Success is set before the watch history is deleted. An exception from the delete
                // still turns the result back into failure. If any non-empty upload failed, the
                // delete is skipped and the run fails.
                if (uploadFailed) {
                    throw IllegalStateException("部分数据上传失败")
                }
                errCode = Result.success()
                // 在这里删除手表历史数据
                ASeriesBleService.deleteHealthHistoryAllByX()
                WorkerController.liveSyncState.postValue(4)
                // 通知刷新界面
                EventBus.getDefault().post(RefreshHomeModule())
                EventBus.getDefault().post(RefreshDataModule())
            } catch (e: Exception) {
                LogKit.e(javaClass.simpleName, "WorkManager同步A手表数据 失败")
                LogKit.e(javaClass.simpleName, e)
                // Any exception ends up here and skips the delete and the refresh events. That
                // includes the upload-failure exception thrown above and a failed cast inside
                // handleDataBySport.
                errCode = Result.failure()
            }
            WorkerController.liveSyncState.postValue(3)
            errCode
        }
    }

    /**
     * 处理从属于不同模块的数据
     * @param dataType 数据类型标识
     * @param data 数据对象
     */
    private suspend fun handleDataBySport(dataType: Int, data: ArrayList<*>?) {
        // The sport, sleep, heart rate and blood pressure branches share this list, and the
        // combined branch builds its own four lists. A dataType that matches no branch uploads
        // nothing.
        val measureDataPipe = arrayListOf<MeasureData>()
        when (dataType) {
            // 1289  综合数据  血氧 呼吸率 心率变异 体温
            1289 -> {
                // 体温分为整数部分和小数部分，需要进行合成
                val spo2List1 = arrayListOf<MeasureData>()
                val respiratoryList1 = arrayListOf<MeasureData>()
                val hrvList1 = arrayListOf<MeasureData>()
                val twList1 = arrayListOf<MeasureData>()
                // A null data list leaves all four lists empty, and batchCommit skips an empty
                // list without marking the run as failed.
                data?.forEach {
                    val reallyData = it as Map<*, *>
                    val startTime = reallyData["startTime"] as Long
                    // Only the blood oxygen and heart values fall back to 0 when they are missing
                    // or not Int. The other keys use hard casts, so a mismatch throws and the
                    // whole run fails.
                    val spo2Value = reallyData["OOValue"] as? Int ?: 0
                    val pgiValue = reallyData["heartValue"] as? Int ?: 0
                    val respiratoryRate = reallyData["respiratoryRateValue"] as Int
                    val hrvValue = reallyData["hrvValue"] as Int
                    val cvrrValue = reallyData["cvrrValue"] as Int

                    val twValue = reallyData["tempIntValue"] as Int
                    val decimalVal = reallyData["tempFloatValue"] as Int
                    if (startTime > 0L && spo2Value > 0) {
                        // Each blood oxygen record also carries the heart value as its second
                        // value.
                        spo2List1.add(MeasureData(measureValueA = spo2Value.toDouble(), measureValueB = pgiValue.toDouble(), measureTime = startTime))
                    }
                    if (startTime > 0L && respiratoryRate > 0) {
                        respiratoryList1.add(MeasureData(measureValueA = respiratoryRate.toDouble(), measureTime = startTime))
                    }
                    if (startTime > 0L && hrvValue > 0) {
                        hrvList1.add(MeasureData(measureValueA = hrvValue.toDouble(), measureTime = startTime))
                    }
                    if (startTime > 0L && twValue > 0) {
                        // The fractional field is read as hundredths: tempIntValue 36 and
                        // tempFloatValue 5 give 36 + 5/100.0 = 36.05.
                        val value = twValue + decimalVal / 100.0
                        twList1.add(MeasureData(measureValueA = value, measureTime = startTime))
                    }
                }
                // 上传血氧数据
                batchCommit(spo2List1, "spo2")
                // Each list goes up as its own batch. An empty one returns early, so a watch with
                // no HRV data still lets the run succeed.
                batchCommit(respiratoryList1, "respiratory")
                batchCommit(hrvList1, "heart_hrv")
                batchCommit(twList1, "tw")
                return
            }
            // 1282  运动数据
            1282 -> {
                data?.forEach {
                    val reallyData = it as Map<*, *>
                    val startTime = reallyData["sportStartTime"] as Long
                    val endTime = reallyData["sportEndTime"] as Long
                    val steps = reallyData["sportStep"] as Int
                    val calorie = reallyData["sportCalorie"] as Int
                    val distance = reallyData["sportDistance"] as Int
                    // A record is kept only if steps, calories and distance are all positive, so a
                    // walk with 0 distance is dropped.
                    if (startTime > 0L && steps > 0 && calorie > 0 && distance > 0) {
                        measureDataPipe.add(MeasureData(measureTime = startTime, measureValueA = steps.toDouble(), measureValueB = calorie.toDouble(), measureValueC = distance.toDouble()))
                    }
                }
                batchCommit(measureDataPipe, "sport")
                return
            }
            // 1284  睡眠数据
            1284 -> {
                /*
                上传的时候需要将A睡眠数据转换为标准睡眠数据
                */
                // 按日期分组，不能用startTime判断是否同一天的数据，因为紧接0点的睡眠数据属于昨天
                val listWithinDays = linkedMapOf<String, ArrayList<Map<String, Any?>>>()
                data?.forEach {
                    it as Map<String, Any?>
                    val startTime = it["startTime"] as? Long ?: 0L
                    // 计算数据属于哪天
                    val keyDate = judgeTimeBelongToWhichDate(startTime)
                    // The linked map keeps dates in the order in which their first record appears
                    // in the SDK list.
                    listWithinDays.getOrPut(keyDate,{ arrayListOf() }).add(it)
                }
                // 对筛选出的数据按日期分组进行处理
                listWithinDays.forEach { (dateStr, data) ->
                    if (data.isEmpty()) {
                        return
                    }
                    // 取出详细的睡眠数据
                    val sleepDataList = data.map { it["sleepData"] as? ArrayList<*> ?: arrayListOf<Any>() }
                    if (sleepDataList.isEmpty()) {
                        return@forEach
                    }
                    val startTimeList = data.map { it["startTime"] as? Long ?: 0L }
                    val endTimeList = data.map { it["endTime"] as? Long ?: 0L }
                    // reduceOrNull gives null only for an empty list, so for a non-empty date
                    // these are plain minute totals, for example 120 light and 90 deep.
                    val lightTotalMinutes = data.map { it["lightSleepTotal"] as? Int ?: 0 }.reduceOrNull { total, item -> total + item } ?: return@forEach
                    val deepTotalMinutes = data.map { it["deepSleepTotal"] as? Int ?: 0 }.reduceOrNull { total, item -> total + item } ?: return@forEach
                    // 创建标准睡眠数据json数据
                    val sumStandardSleepLine = StringBuilder()
                    // Segments are joined in SDK list order, with '2' characters filling each gap.
                    // For example, a record ending at 01:00 and the next one starting at 01:45 put
                    // 45 '2's between their lines.
                    sumStandardSleepLine.append(convertSleepDataToSleepLine(sleepDataList[0]))
                    for (index in 1..<data.size) {
                        val prevEndTime = endTimeList[index - 1]
                        val currentStartTime = startTimeList[index]
                        /*
                            计算前后睡眠之间的空余的时间，并填充进睡眠折线图中
                            当前数据的开始时间 距离上一条数据的结束时间的分钟数
                            */
                        val emptySpaceMinute = ((currentStartTime - prevEndTime) / (60 * 1000)).toInt()
                        sumStandardSleepLine.append(convertEmptySpaceSleepLine(emptySpaceMinute))
                        sumStandardSleepLine.append(convertSleepDataToSleepLine(sleepDataList[index]))
                    }
                    // 睡眠标准数据
                    val standardSleep = StandardSleep(
                        dateStr, startTimeList.first(), endTimeList.last(),
                        (lightTotalMinutes + deepTotalMinutes) * 60,
                        lightTotalMinutes * 60, deepTotalMinutes * 60,
                        0, 0, startTimeList.first(), sumStandardSleepLine.toString()
                    )
                    // Each date gives one MeasureData, timed at its first record's start, that
                    // carries the whole StandardSleep as JSON.
                    measureDataPipe.add(
                        MeasureData(measureTime = startTimeList.first(),
                            measureExtraData = JsonKit.parseToJson(standardSleep)
                        )
                    )
                }
                batchCommit(measureDataPipe, "sleep_standard")
                return
            }
            // 1286  心率数据
            1286 -> {
                data?.forEach {
                    val reallyData = it as Map<*, *>
                    val startTime = reallyData["heartStartTime"] as Long
                    val heartValue = reallyData["heartValue"] as Int
                    if (startTime > 0L && heartValue > 0) {
                        measureDataPipe.add(MeasureData(measureTime = startTime, measureValueA = heartValue.toDouble()))
                    }
                }
                batchCommit(measureDataPipe, "heart_rate")
                return
            }
            // 1288  血压数据
            1288 -> {
                data?.forEach {
                    val reallyData = it as Map<*, *>
                    val startTime = reallyData["bloodStartTime"] as Long
                    val dbp = reallyData["bloodDBP"] as Int
                    val sbp = reallyData["bloodSBP"] as Int
                    // Besides being positive, systolic must exceed diastolic: 120/80 is kept,
                    // while 80/120 or 90/90 is dropped.
                    if (startTime > 0L && dbp > 0 && sbp > 0 && sbp > dbp) {
                        measureDataPipe.add(MeasureData(measureTime = startTime, measureValueA = sbp.toDouble(), measureValueB = dbp.toDouble()))
                    }
                }
                batchCommit(measureDataPipe, "bp")
                return
            }
        }
    }

    /**
     * 将手表的睡眠详情转换为睡眠折线图，每分钟一位
     * sleepType 241 为浅睡眠，242 为深睡眠，其他类型忽略
     * @param data 睡眠详情数据
     * @return 手表计算的睡眠折线图，例如： "1101100000" 1代表浅睡眠，0代表深睡眠
     */
    private fun convertSleepDataToSleepLine(data: ArrayList<*>): String {
        val convertedSleepLine = StringBuilder()
        data.forEach {
            val realData = it as Map<String, Any?>
            // sleepLen is divided by 60 and truncated, so 150 gives 2 characters and anything
            // under 60 gives none. A missing key counts as 0.
            val sleepLen = (realData.getOrDefault("sleepLen", 0) as Int) / 60
            val quality = realData.getOrDefault("sleepType", 0) as Int
            // Types other than 241 and 242 add no characters, so they shorten the line instead of
            // leaving a gap.
            when (quality) {
                241 -> {
                    for (i in 0 until sleepLen) {
                        convertedSleepLine.append("1")
                    }
                }
                242 -> {
                    for (i in 0 until sleepLen) {
                        convertedSleepLine.append("0")
                    }
                }
            }
        }
        return convertedSleepLine.toString()
    }

    /**
     * 填充空余的睡眠，生成睡眠折线图
     * @return 手表计算的睡眠折线图，例如： "2222" 2代表空余的折线
     */
    private fun convertEmptySpaceSleepLine(emptySleepMinutes: Int): String {
        val convertedSleepLine = StringBuilder()
        // A count of zero or less leaves the loop empty and returns an empty string.
        for (i in 0 until emptySleepMinutes) {
            convertedSleepLine.append("2")
        }
        return convertedSleepLine.toString()
    }


    /**
     * Maps a sleep start time to the date it is filed under, using the shared calendar set to
     * fixed hours of that day. A start at 01:30 on the 10th falls in 00:00 to 12:00 and is filed
     * under the 9th. A start at 22:00 or at 15:00 on the 10th stays on the 10th. Exactly
     * 12:00:00.000 still counts as the previous day because both range ends are inclusive.
     */
    private fun judgeTimeBelongToWhichDate(time: Long): String {
        tempCalendarForCalculator.timeInMillis = time
        TimeKit.setTime(tempCalendarForCalculator, 0, 0, 0, 0)
        val startTimeOfCalendar = tempCalendarForCalculator.timeInMillis
        TimeKit.setTime(tempCalendarForCalculator, 12, 0, 0, 0)
        val endTimeOfCalendar = tempCalendarForCalculator.timeInMillis
        // 在0点到12点开始的睡眠数据属于前一天，所以这里需要减一天
        if (time in startTimeOfCalendar..endTimeOfCalendar) {
            tempCalendarForCalculator.add(Calendar.DAY_OF_YEAR, -1)
            return TimeKit.toPatternString(tempCalendarForCalculator, "yyyy-MM-dd")
        }
        // Past noon, the time's own day is used either way. The 20:00 window only decides whether
        // the calendar or the raw time gets formatted.
        TimeKit.setTime(tempCalendarForCalculator, 20, 0, 0, 0)
        val startTime = tempCalendarForCalculator.timeInMillis
        TimeKit.setTime(tempCalendarForCalculator, 23, 59, 59, 0)
        val endTime = tempCalendarForCalculator.timeInMillis
        // 在20点到23:59:59开始的睡眠数据属于当天
        return if (time in startTime..endTime) {
            TimeKit.toPatternString(tempCalendarForCalculator, "yyyy-MM-dd")
        } else {
            TimeKit.toPatternString(time, "yyyy-MM-dd")
        }
    }

    /**
     * 获取手表中的ECG历史记录，逐条取出详情并分析后上传，上传成功后删除手表中的ECG历史数据
     */
    private suspend fun getEcgListAndUpload() {
        coroutineScope {
            // A null summary list ends this step with no upload and no delete.
            val ecgList = ASeriesBleService.getEcgSummaryList()?.toMutableList() ?: return@coroutineScope
            val measureList = arrayListOf<MeasureData>()
            var detailMissing = false
            for (item in ecgList) {
                item as Map<*, *>
                val sendTime = item["collectSendTime"] as Long
                val startTime = item["collectStartTime"] as Long
                // Details are fetched one at a time, and each call suspends until the SDK callback
                // for that record answers.
                val ecg = getEcgDetailDataWithTimestamp(sendTime, startTime)
                if (ecg == null) {
                    // A record with no detail is skipped, and the flag keeps the whole ECG history
                    // on the watch for a later run.
                    detailMissing = true
                    continue
                }
                val ecgEx = analyseEcg(ecg)
                measureList.add(
                    MeasureData(measureItemType = "heart_ecg",
                        measureTime = ecgEx.startTime,
                        measureExtraData = JsonKit.parseToJson(ecgEx),
                        ecgResult = 11,
                        kidMember = UserConfigMMKV.selectedFamilyId
                    )
                )
            }
            // If every detail was missing, the list is empty. batchCommit then returns false
            // without setting uploadFailed, and the delete below is skipped.
            val result = batchCommit(measureList, "heart_ecg")
            if (!result || detailMissing) {
                return@coroutineScope
            }
            // 删除板端历史Ecg数据
            ASeriesBleService.deleteEcgHistoryData()
        }
    }

    /**
     * 获取最近的ECG历史数据后，取其时间戳在SDK中回调对应的数据结果
     */
    private suspend fun getEcgDetailDataWithTimestamp(sendTime: Long, startTime: Long): Ecg? {
        // Turns the callback-style SDK call into a suspend call that resumes with the response.
        // The result is null when the response map is null or empty.
        return suspendCoroutine {
            YCBTClient.collectEcgDataWithTimestamp(sendTime, object : BleDataResponse {
                override fun onDataResponse(i: Int, v: Float, hashMap: HashMap<*, *>?) {
                    if (hashMap.isNullOrEmpty()) {
                        it.resume(null)
                        return
                    }
                    val data = hashMap["data"] as ByteArray
                    // The SDK filters the raw bytes, then each sample is scaled by 175/4000 and
                    // stored as a JSON array. Frequency and duration are set to 250 and 60 instead
                    // of being read from the device.
                    val ecgFFT = AITools.getInstance().init().ecgRealWaveFiltering(data)
                    val ecgOriginSign = ecgFFT.map { d -> d*175/4000 }
                    it.resume(Ecg().apply {
                        originSign = JsonKit.parseToJson(ecgOriginSign)
                        frequency = 250
                        duration = 60
                        avgHeartRate = 0.0
                        avgQt = 0.0
                        this.startTime = startTime
                    })
                }
            })
        }
    }

    /**
     * Registers a callback that only copies the diagnosed heart rate into ecg.avgHeartRate, then
     * waits two seconds and returns the same object. If the callback has not fired by then,
     * avgHeartRate stays at the 0.0 set when the Ecg was built.
     */
    private suspend fun analyseEcg(ecg: Ecg): Ecg {
        AITools.getInstance().getAIDiagnosisResult {
            it ?: return@getAIDiagnosisResult
            val resHeart = it.heart //AI诊断后的心率
            val qrstype = it.qrstype
            val isAtrialFibrillation = it.is_atrial_fibrillation //是否心房颤动
            ecg.avgHeartRate = resHeart.toDouble()
        }
        // 等待诊断结果回调
        delay(2000)
        return ecg
    }

    /**
     * 上传到服务端
     * @param data 测量数据集合
     * @param measureType 测量类型标识
     * @return 上传的结果，true为成功，反之亦然
     */
    private suspend fun batchCommit(data: List<MeasureData>, measureType: String): Boolean {
        // An empty list returns false but leaves uploadFailed untouched. Callers that check the
        // return value, like the ECG step, treat it as not uploaded.
        if (data.isEmpty()) {
            return false
        }
        // With no logged-in uid nothing is sent, and the run counts this as a failed upload.
        val uid = UserConfigMMKV.user?.uid ?: run {
            uploadFailed = true
            return false
        }
        // The MeasureData list is sent as it is under measureDataList, together with the type
        // string, a fixed series tag and the uid.
        val params = data.run {
            return@run HashMap<String, Any>().apply {
                put("measureDataList", this@run)
                put("measureItemType", measureType)
                put("series", "bestlink-a")
                put("uid", uid)
            }
        }
        // Connect, read and write timeouts are 30 seconds each. tryAwait yields null instead of
        // throwing when the request fails, so a failed request never reaches doWork's catch block
        // by itself.
        val result = postRequest("/measure/uploadBatch", params).connectTimeout(30*1000).readTimeout(30*1000).writeTimeout(30*1000)
            .toParser(object : BodyParser<Any>() {}).tryAwait()
        LogKit.i(javaClass.simpleName, "服务端上报 $measureType 结果:${result != null}  内容:$data")
        // A null result sets the flag that later makes doWork fail and keep the watch history.
        if (result == null) {
            uploadFailed = true
        }
        return result != null
    }


}
