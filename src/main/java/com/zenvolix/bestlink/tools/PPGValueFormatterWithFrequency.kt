/*
 * Labels a sample index with elapsed seconds at frequency samples per second, e.g. index 100 at
 * frequency 50 gives "2S". frequency must be nonzero.
 */
package com.zenvolix.bestlink.tools

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

class PPGValueFormatterWithFrequency(private val frequency: Int): IndexAxisValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        val index = value.toInt()
        return if(index%frequency==0) "${index/frequency}S" else ""
    }

}
