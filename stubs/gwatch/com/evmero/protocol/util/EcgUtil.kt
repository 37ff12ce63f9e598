// Stand-in for the G-series watch SDK (com.evmero.protocol): ECG sample conversion. The stand-in watch (app.standin.GWatch) sends its ECG samples in microvolts, whatever the ECG type.
package com.evmero.protocol.util

object EcgUtil {
    @JvmStatic
    fun convertToMvWithValue(value: Int, ecgType: Int): Double = value / 1000.0
}
