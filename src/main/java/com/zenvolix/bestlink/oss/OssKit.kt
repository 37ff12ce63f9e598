/*
 * Sends local pictures to object storage. Each upload first asks the server for a write token and
 * uses only its endpoint. It then streams the file in a PUT to endpoint/folder+name on the IO
 * dispatcher and returns that key. The name helpers add a random UUID, as in
 * avatar/uid/uid_<uuid><suffix>, so repeated uploads get distinct keys. uploadFiles runs the
 * uploads in sequence and folds their progress together: with 4 files, the third (i = 2) at 50%
 * gives (200+50)/4 = 62.
 */
package com.zenvolix.bestlink.oss

import com.zenvolix.bestlink.basic.GlobalVar
import com.zenvolix.bestlink.network.Api
import com.zenvolix.bestlink.network.getData
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * Uploads pictures to the object storage. The server hands out the storage endpoint with a write
 * token; each file is PUT to endpoint/objectKey and its object key is returned.
 */
object OssKit {

    /**
     * Only the endpoint of the token reply is read; a null endpoint makes uploadFile throw an
     * IOException.
     */
    private class WriteToken(val endpoint: String?)

    private val client by lazy { OkHttpClient() }

    fun genAvatarFolder(uid: String) = "avatar/$uid/"
    fun genFeedbackPicFolder(uid: String) = "feedback/$uid/"
    fun genSurveyReportPicFolder(uid: String) = "survey_report/$uid/"

    fun avatarName(uid: String, suffix: String) = uniqueName(uid, suffix)
    fun feedbackPicName(uid: String, suffix: String) = uniqueName(uid, suffix)
    fun surveyReportPicName(uid: String, suffix: String) = uniqueName(uid, suffix)

    private fun uniqueName(uid: String, suffix: String) = "${uid}_${UUID.randomUUID()}$suffix"

    /** Uploads one file; [onProgress] gets 0..100 on the main thread. Returns the object key. */
    suspend fun uploadFile(folder: String, name: String, localPath: String, onProgress: (Int) -> Unit): String {
        // A token is fetched for every file, so uploadFiles asks once per path.
        val endpoint = getData<WriteToken>(Api.AliOss.GET_WRITE_TOKEN, hashMapOf()).endpoint
            ?: throw IOException("no storage endpoint")
        val key = folder + name
        val file = File(localPath)
        val body = object : RequestBody() {
            override fun contentType() = "application/octet-stream".toMediaType()
            override fun contentLength() = file.length()
            override fun writeTo(sink: BufferedSink) {
                var sent = 0L
                file.source().use { source ->
                    while (true) {
                        // Copies up to 8192 bytes per step straight into the sink's buffer.
                        // Flushing after each step lets the percentage follow what has been
                        // written.
                        val read = source.read(sink.buffer, 8192)
                        if (read < 0) break
                        sent += read
                        sink.flush()
                        // maxOf(1L, …) keeps an empty file from dividing by zero; 4096 of 16384
                        // bytes gives 25.
                        val percent = (sent * 100 / maxOf(1L, file.length())).toInt()
                        GlobalVar.globalMainHandler.post { onProgress(percent) }
                    }
                }
            }
        }
        withContext(Dispatchers.IO) {
            // A trailing slash on the endpoint is trimmed so that it joins the key with exactly
            // one slash.
            client.newCall(Request.Builder().url("${endpoint.trimEnd('/')}/$key").put(body).build()).execute().use {
                // Any status outside 2xx throws, so no key comes back for a failed upload.
                if (!it.isSuccessful) throw IOException("upload of $key failed: HTTP ${it.code}")
            }
        }
        return key
    }

    /** Uploads the files one after another (named i_name); progress runs 0..100 over all of them. */
    suspend fun uploadFiles(folder: String, name: String, paths: List<String>, onProgress: (Int) -> Unit): List<String> =
        paths.mapIndexed { i, path -> uploadFile(folder, "${i}_$name", path) { onProgress((i * 100 + it) / paths.size) } }
}
