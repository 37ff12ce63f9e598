/*
 * Turns music commands into system media-key presses and music-stream volume steps, all through
 * the platform AudioManager.
 */
package com.zenvolix.bestlink.tools

import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent
import com.zenvolix.bestlink.basic.CommonApp

/** Music control from the watch: media keys go to the active player, volume to the music stream. */
object AudioManagerKit {
    /**
     * A getter, so the service is looked up from the application on each use rather than held in a
     * field.
     */
    private val audioManager get() = CommonApp.obtain<CommonApp>().getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Sends a down event and then an up event, which together make one full key press; keep that
     * order.
     */
    private fun pressMediaKey(code: Int) {
        audioManager.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        audioManager.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    fun playOrPause() = pressMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)

    fun previousMusic() = pressMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS)

    fun nextMusic() = pressMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT)

    /**
     * Moves the music stream by one step and shows the system volume panel; the lowering method
     * below does the same in the other direction.
     */
    fun adjustRaiseVolumeOfMusic() =
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)

    fun adjustLowerVolumeOfMusic() =
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
}
