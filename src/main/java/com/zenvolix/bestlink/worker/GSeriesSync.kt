/*
 * Runs one sync pass as an extension on GSeriesDataSyncingWorker. After a short wait, it reads
 * five-minute, temperature, sleep and sport data from GSeriesBleService in that order. Each batch
 * goes to the worker's handlers, then the results are uploaded and completion is signalled through
 * liveSyncState and EventBus. The outcome is stored in resultRef rather than returned.
 */
package com.zenvolix.bestlink.worker

import androidx.work.ListenableWorker
import com.zenvolix.bestlink.event.RefreshDataModule
import com.zenvolix.bestlink.event.RefreshHomeModule
import com.zenvolix.bestlink.module.connect.gSeries.GSeriesBleService
import com.zenvolix.bestlink.module.home.sport.TrainingActivity
import com.jstudio.jkit.LogKit
import com.jstudio.jkit.year
import java.util.Calendar
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import org.greenrobot.eventbus.EventBus

internal suspend fun GSeriesDataSyncingWorker.runGSeriesSync(scope: CoroutineScope, resultRef: Ref.ObjectRef<ListenableWorker.Result>) {
    // Every step sits in one try, so the first exception from a read, handler or upload skips the
    // rest and stores failure; success is stored only after the final delay.
    resultRef.element = try {
        LogKit.w(scope.javaClass.simpleName, "同步任务开始")

        delay(3 * 1000)

        LogKit.w(scope.javaClass.simpleName, "读取5分钟数据")

        val cal = Calendar.getInstance()

        // Same day as the last sync: only the newly added records are read
        val taken = if (GSeriesDataSyncingWorker.lastSyncThatDayInYear == cal.year && GSeriesDataSyncingWorker.lastSyncThatDayOfYear == cal.get(Calendar.DAY_OF_YEAR)) {
            // A stored count outside 1..287, such as 0 or 300, falls back to 1; a count of 12
            // reads with 12 and the flag true.
            val kTaken = if ((GSeriesDataSyncingWorker.lastSyncThatDayReadCount in 1..287)) GSeriesDataSyncingWorker.lastSyncThatDayReadCount else 1
            GSeriesBleService.readFiveMinuteData(0, kTaken, true)
        } else {
            GSeriesBleService.readFiveMinuteData(0, 1, false)
        }

        // The count returned here is kept for uploadData further down.
        val dataCountOfToday = handleFiveMinuteData(taken, cal)

        LogKit.w(scope.javaClass.simpleName, "读取体温数据")

        // Uses the same calendar check and the same clamping as the five-minute read.
        val temperatureData = if (GSeriesDataSyncingWorker.lastSyncThatDayInYear == cal.year && GSeriesDataSyncingWorker.lastSyncThatDayOfYear == cal.get(Calendar.DAY_OF_YEAR)) {
            val kTaken = if ((GSeriesDataSyncingWorker.lastSyncThatDayReadCount in 1..287)) GSeriesDataSyncingWorker.lastSyncThatDayReadCount else 1
            GSeriesBleService.readTemperature(0, kTaken, true)
        } else {
            GSeriesBleService.readTemperature(0, 1, false)
        }

        handleTemperatureData(temperatureData, cal)

        LogKit.w(scope.javaClass.simpleName, "读取睡眠数据")

        val sleepData = GSeriesBleService.readSleepData()
        handleSleepData(sleepData)

        LogKit.w(scope.javaClass.simpleName, "读取单次运动数据")

        // The list goes to handleSportData first, and that same mutable list is then passed to the
        // upload.
        val singleActivityData = GSeriesBleService.readSportData().toMutableList()
        handleSportData(singleActivityData)

        TrainingActivity.uploadSportData(singleActivityData)
        GSeriesDataSyncingWorker.singleSportUploadTime = System.currentTimeMillis()

        LogKit.w(scope.javaClass.simpleName, "上传数据")

        uploadData(cal, dataCountOfToday)

        WorkerController.liveSyncState.postValue(WorkerController.SYNC_STATE_FINISH)

        EventBus.getDefault().post(RefreshHomeModule())
        EventBus.getDefault().post(RefreshDataModule())

        // Set only on success, before the final half-second delay.
        GSeriesDataSyncingWorker.lastSyncFiveMinuteCompleteTime = System.currentTimeMillis()

        delay(500)

        LogKit.w(scope.javaClass.simpleName, "同步任务结束")
        ListenableWorker.Result.success()
    } catch (e: Exception) {
        e.printStackTrace()
        ListenableWorker.Result.failure()
    }

    // Outside the try, so 3 is posted after both success and failure; on success it follows
    // SYNC_STATE_FINISH.
    WorkerController.liveSyncState.postValue(3)
}
