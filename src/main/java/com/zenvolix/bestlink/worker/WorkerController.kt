/*
 * Schedules background data sync and event-log upload through WorkManager, choosing the worker
 * class by product type. Periodic sync runs every 30 minutes for the saved product type, syncNow
 * enqueues one-off syncs, and event logs upload every 15 minutes. All requests share one network
 * and battery constraint and carry tags, so the cancel methods can remove them by tag later.
 */
package com.zenvolix.bestlink.worker

import androidx.lifecycle.MutableLiveData
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkRequest
import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.entity.ProductType
import com.zenvolix.bestlink.mmkv.DeviceConfigMMKV
import com.zenvolix.bestlink.module.connect.BaseService
import com.jstudio.jkit.LogKit
import com.tencent.mmkv.MMKV
import java.util.concurrent.TimeUnit

internal object WorkerController {

    // Declared before liveSyncState, whose initializer reads it.
    const val SYNC_STATE_IDLE = 3

    /**
     * Starts idle. syncNow enqueues nothing unless this value equals SYNC_STATE_IDLE, so uploading
     * or finish blocks new one-off syncs.
     */
    val liveSyncState = MutableLiveData(SYNC_STATE_IDLE)

    const val SYNC_STATE_UPLOADING = 2

    const val SYNC_STATE_FINISH = 4

    private const val S_PERIODIC_SYNCING_WORKER_TAG = "s_series_periodic_worker"

    private const val S_ONETIME_SYNCING_WORKER_TAG = "s_series_onetime_worker"

    private const val G_PERIODIC_SYNCING_WORKER_TAG = "g_series_periodic_worker"

    private const val G_ONETIME_SYNCING_WORKER_TAG = "g_series_onetime_worker"

    private const val A_PERIODIC_SYNCING_WORKER_TAG = "a_series_periodic_worker"

    private const val A_ONETIME_SYNCING_WORKER_TAG = "a_series_onetime_worker"

    private const val PERIODIC_UPLOAD_EVENTS_WORKER_TAG = "upload_event_log_periodic_worker"

    /**
     * Shared by every request here: WorkManager holds each job until a network is connected and
     * the battery is not low.
     */
    private val constraint: Constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .setRequiresBatteryNotLow(true)
        .build()

    /**
     * 循环执行的同步任务
     */
    fun createRepeatWorkRequest(productType: ProductType?): WorkRequest? = when(productType) {
        // Only the G and S series get a periodic request. Any other type, or null, returns null,
        // which beginDataSyncingWorker treats as nothing to schedule.
        ProductType.GSeries -> PeriodicWorkRequestBuilder<GSeriesDataSyncingWorker>(30, TimeUnit.MINUTES)
            .setConstraints(constraint)
            .addTag(G_PERIODIC_SYNCING_WORKER_TAG).build()
        ProductType.SSeries -> PeriodicWorkRequestBuilder<SSeriesDataSyncingWorker>(30, TimeUnit.MINUTES)
            .setConstraints(constraint)
            .addTag(S_PERIODIC_SYNCING_WORKER_TAG).build()
        else -> null
    }

    fun startUploadEventPeriodicWorker() {

        // 15 minutes is WorkManager's shortest allowed period, and the first run waits 15 seconds
        // after scheduling.
        val request = PeriodicWorkRequestBuilder<UploadEventLogWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraint)
            .setInitialDelay(15, TimeUnit.SECONDS)
            .addTag(PERIODIC_UPLOAD_EVENTS_WORKER_TAG)
            .build()
        // Cancelling the tag before enqueuing means repeated calls replace the periodic upload job
        // instead of stacking copies.
        WorkManager.getInstance(CommonApp.obtain()).cancelAllWorkByTag(PERIODIC_UPLOAD_EVENTS_WORKER_TAG)
        WorkManager.getInstance(CommonApp.obtain()).enqueue(request)
    }

    /**
     * Wall-clock milliseconds of the last accepted syncNow call. Its start value of 0 lets the
     * first call pass the 180-second filter.
     */
    private var lastSyncCompleteTime = 0L

    /**
     * 关键时刻进行同步
     */
    fun syncNow(productType: ProductType?, filterTooShort: Boolean) {

        if(productType == null) return
        // Continues only when the connecting-device state equals 139; any other value, including
        // null, skips the sync.
        if(BaseService.liveConnectingDeviceState.value != 139) return

        //过滤掉时间太近的同步请求, 小于180秒的同步去掉
        if(filterTooShort && System.currentTimeMillis() - lastSyncCompleteTime < 3*60*1000) {
            // Example: a sync was accepted at 1,000,000 ms and a new call arrives at 1,120,000 ms.
            // The gap of 120,000 is below 180,000, so the call is dropped.
            return
        }
        // The time is set before the busy check below, so a call rejected because a sync is
        // running still restarts the 180-second window.
        lastSyncCompleteTime = System.currentTimeMillis()

        LogKit.w(javaClass.simpleName, "同步数据准备执行")

        //当前有其他同步任务时候将直接忽略掉同步请求
        val currentSyncingState = liveSyncState.value
        if(currentSyncingState != SYNC_STATE_IDLE) {
            return
        }

        val syncWorkRequest = when (productType) {
            ProductType.GSeries -> OneTimeWorkRequestBuilder<GSeriesDataSyncingWorker>()
                .setConstraints(constraint)
                .addTag(G_ONETIME_SYNCING_WORKER_TAG)
                .build()
            ProductType.SSeries -> OneTimeWorkRequestBuilder<SSeriesDataSyncingWorker>()
                .setConstraints(constraint)
                .addTag(S_ONETIME_SYNCING_WORKER_TAG)
                .build()
            ProductType.ASeries -> OneTimeWorkRequestBuilder<ASeriesDataSyncingWorker>()
                .setConstraints(constraint)
                .addTag(A_ONETIME_SYNCING_WORKER_TAG)
                .build()
            else -> null
        }
        if(syncWorkRequest != null) {
            LogKit.w(javaClass.simpleName, "同步数据任务进入队列")
            WorkManager.getInstance(CommonApp.obtain()).enqueue(syncWorkRequest)
        }
    }

    /**
     * 开始循环同步
     */
    fun beginDataSyncingWorker() {

        // Cancels every series' tags first, so switching product type leaves no job from the
        // previous series queued.
        cancelAllDataSyncingWork()

        // The product type comes from DeviceConfigMMKV. If that type has no periodic request, the
        // method returns after cancelling and no sync stays scheduled.
        val request = createRepeatWorkRequest(DeviceConfigMMKV.getSavedProductType()) ?: return
        WorkManager.getInstance(CommonApp.obtain()).enqueue(request)
    }

    /**
     * 注销循环同步
     */
    fun cancelAllDataSyncingWork() {
        WorkManager.getInstance(CommonApp.obtain()).cancelAllWorkByTag(G_PERIODIC_SYNCING_WORKER_TAG)
        WorkManager.getInstance(CommonApp.obtain()).cancelAllWorkByTag(G_ONETIME_SYNCING_WORKER_TAG)
        WorkManager.getInstance(CommonApp.obtain()).cancelAllWorkByTag(S_PERIODIC_SYNCING_WORKER_TAG)
        WorkManager.getInstance(CommonApp.obtain()).cancelAllWorkByTag(S_ONETIME_SYNCING_WORKER_TAG)
        WorkManager.getInstance(CommonApp.obtain()).cancelAllWorkByTag(A_PERIODIC_SYNCING_WORKER_TAG)
        WorkManager.getInstance(CommonApp.obtain()).cancelAllWorkByTag(A_ONETIME_SYNCING_WORKER_TAG)
    }


    /**
     * Opened under a fixed ID when this object first initializes, so every reader shares the same
     * store.
     */
    val dataSyncingConfigMMKV: MMKV = MMKV.mmkvWithID("data_syncing_config")
}
