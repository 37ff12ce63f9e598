// Stand-in for the G-series watch SDK (com.evmero.protocol): the values the SDK keeps about the connected watch. The stand-in watch has one ECG type (0), see util.EcgUtil.
package com.evmero.protocol.shareprence

import android.content.Context

class VpSpGetUtil private constructor() {
    val ecgType = 0

    companion object {
        @JvmStatic
        fun getVpSpVariInstance(context: Context?) = VpSpGetUtil()
    }
}
