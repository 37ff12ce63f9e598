package com.zenvolix.bestlink.tools

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import com.zenvolix.bestlink.basic.CommonApp

/** The phone's alert vibration (e.g. while the watch looks for the phone). */
object VibratorUtil {
    private val vibrator get() = CommonApp.obtain<CommonApp>().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

    /** Vibrates 1 s on, 1 s off until cancelVibrate. */
    fun startVibrate() = vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 1000, 1000), 0))

    fun cancelVibrate() = vibrator.cancel()
}
