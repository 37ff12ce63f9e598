/*
 * Plays system ringtones and audio files, and reads audio durations, all through one shared
 * MediaPlayer. Every entry point calls stopAndRelease first, so each new request ends the previous
 * playback. Preparation runs synchronously on the calling thread.
 */
package com.zenvolix.bestlink.tools

import android.media.MediaPlayer
import android.media.RingtoneManager
import com.zenvolix.bestlink.basic.CommonApp
import com.zenvolix.bestlink.network.getErrorMsg
import com.jstudio.jkit.ToastKit
import java.io.File

object MediaPlayUtil {
    /**
     * Null whenever nothing is loaded; only stopAndRelease sets it back to null.
     */
    private var mediaPlayer:MediaPlayer? = null

    /**
     * Plays the default URI for the given RingtoneManager type; with isLoop true it repeats until
     * stopAndRelease is called. Errors are only printed.
     */
    fun playRinging(type: Int = RingtoneManager.TYPE_ALARM,
                        isLoop: Boolean = true){
        stopAndRelease()
        mediaPlayer = MediaPlayer()
        val uri = RingtoneManager.getDefaultUri(type)
        try {
            mediaPlayer?.run {
                reset()
                setDataSource(CommonApp.obtain(), uri)
                isLooping = isLoop
                prepare()
                start()
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    fun playAudio(
        url: String,
        onAudioPrepared: (() -> Unit)? = null,
        onAudioCompletion: (() -> Unit)? = null,
        isDelete: Boolean = false
    ){
        stopAndRelease()
        mediaPlayer = MediaPlayer()
        try {
            mediaPlayer!!.setDataSource(url)
            mediaPlayer!!.prepare()
            mediaPlayer!!.start()
            mediaPlayer!!.setOnPreparedListener { onAudioPrepared?.invoke() }
            // On completion the caller's callback runs first, then url is deleted as a local file
            // if isDelete is set, then the player is released.
            mediaPlayer!!.setOnCompletionListener { onAudioCompletion?.invoke()
                if(isDelete){
                    File(url).delete()
                }
                stopAndRelease()
            }
        }catch (e:Exception){
            ToastKit.show(e.getErrorMsg())
        }
    }

    fun getAudioDuration(url: String): Int {
        stopAndRelease()
        mediaPlayer = MediaPlayer()
        mediaPlayer!!.setDataSource(url)
        mediaPlayer!!.prepare()
        val duration = mediaPlayer!!.duration
        stopAndRelease()
        return duration
    }
    fun stopAndRelease(){
        try {
            mediaPlayer?.run {
                // The finally makes release run even when stop throws, for example on a player
                // that never got prepared.
                try {
                    stop()
                } finally {
                    release()
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
        mediaPlayer = null
    }
}
