/*
 * Sends a picked photo as an expert-consult message in the background: the content URI from input
 * "arg1" is copied into the image cache, uploaded to OSS under the current user's feedback folder,
 * and then posted as a message of type 2 whose content is the storage URL. The same URL is
 * returned to the caller as output "arg2".
 */
package com.zenvolix.bestlink.worker

import android.content.Context
import androidx.core.net.toUri
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.basic.GlobalVar
import com.zenvolix.bestlink.mmkv.UserConfigMMKV
import com.zenvolix.bestlink.network.Api
import com.zenvolix.bestlink.network.postForResult
import com.zenvolix.bestlink.oss.OssKit
import com.jstudio.jkit.FileKit
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ExpertConsultSyncingWorker constructor(
    context: Context, workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        return withContext(Dispatchers.IO) {
            // With no "arg1" input or no stored user, the work fails before any file is touched.
            val path = inputData.getString("arg1") ?: return@withContext Result.failure()
            val user = UserConfigMMKV.user ?: return@withContext Result.failure()

            // Copy the picked photo into the cache and upload it to OSS
            val objectKey = withContext(Dispatchers.IO) {
                val file = File(
                    GlobalVar.obtain().imgCachePath,
                    "photo_" + Calendar.getInstance().timeInMillis + ".jpg"
                )
                try {
                    FileKit.copyFileFromUri(CommonApp.obtain(), path.toUri(), file)
                    return@withContext OssKit.uploadFile(
                        OssKit.genFeedbackPicFolder(user.uid),
                        OssKit.feedbackPicName(user.uid, ".jpg"),
                        file.absolutePath
                    ) { }
                } finally {
                    // Runs whether the copy or upload succeeds or throws, so the cache copy is
                    // removed either way; an exception still leaves doWork.
                    file.delete()
                }
            }
            val data = hashMapOf<String, Any?>()
            // The storage URL is the fixed prefix plus the object key from the upload.
            val ossUri = "https://storage.example/" + objectKey
            data["userUid"] = UserConfigMMKV.user?.uid
            data["msgType"] = 2
            data["msgContent"] = "https://storage.example/" + objectKey
            postForResult<Any>(Api.ExpertConsult.SEND_MESSAGE, data)
            // Callers observing this work read the uploaded photo's URL under "arg2".
            val output = workDataOf("arg2" to ossUri)

            Result.success(output)
        }
    }
}
