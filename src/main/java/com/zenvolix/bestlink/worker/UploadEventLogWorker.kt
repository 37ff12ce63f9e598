/*
 * Uploads stored event logs in the background on the IO dispatcher under WorkManager. On any
 * exception it deletes all stored log events, waits five seconds and asks for a retry; otherwise
 * it reports success.
 */
package com.zenvolix.bestlink.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.zenvolix.bestlink.database.AppDatabase
import com.zenvolix.bestlink.log.LogEventKit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class UploadEventLogWorker(appContext: Context, params: WorkerParameters):
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {

        try {
            LogEventKit.obtain().uploadLogEvent()
        } catch (e: Exception) {

            //上传出错时清空全部日志数据, 稍后重试
            AppDatabase.obtain().logEventDao().deleteAll()
            delay(5000)
            return@withContext Result.retry()
        }
        return@withContext Result.success()
    }
}
