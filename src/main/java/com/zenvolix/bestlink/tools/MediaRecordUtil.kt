/*
 * Records audio with one shared MediaRecorder into a file under GlobalVar's audioPath, tracking
 * whether a recording is in progress. Callers pair startRecord with stopRecord or releaseRecord,
 * and both do nothing unless isRecording is true.
 */
package com.zenvolix.bestlink.tools

import android.media.MediaRecorder
import com.zenvolix.bestlink.basic.GlobalVar
import java.io.File
import java.util.Calendar

object MediaRecordUtil {
    private val mediaRecorder = MediaRecorder()
    private lateinit var audioFilePath: String
    private var isRecording = false

    fun isRecording(): Boolean = isRecording

    fun startRecord(source: Int = MediaRecorder.AudioSource.MIC,
                    format: Int = MediaRecorder.OutputFormat.AMR_NB,
                    encoder: Int = MediaRecorder.AudioEncoder.AMR_NB) {
        mediaRecorder.setAudioSource(source)
        mediaRecorder.setOutputFormat(format)
        mediaRecorder.setAudioEncoder(encoder)
        // The file name is the current time in milliseconds plus .amr, whatever format is passed.
        audioFilePath = GlobalVar.obtain().audioPath + Calendar.getInstance().timeInMillis + ".amr"
        mediaRecorder.setOutputFile(audioFilePath)
        mediaRecorder.prepare()
        mediaRecorder.start()
        isRecording = true
    }



    fun stopRecord(isDelete : Boolean = false): String? {
        if(!isRecording){
            return null
        }
        mediaRecorder.stop()
        isRecording = false
        // With isDelete the recorded file is removed and null is returned either way, so a null
        // result means there is no path to use.
        if(!isDelete) return audioFilePath
        val file = File(audioFilePath)
        if(!file.exists()) return null
        file.delete()
        return null
    }
    fun releaseRecord(){
        if(!isRecording){
            return
        }
        mediaRecorder.reset()
        isRecording = false
    }
}
