/*
 * Labels a sample index with its second count at 25 samples per second: 50 gives "2S", and 30
 * gives an empty label.
 */
package com.zenvolix.bestlink.tools

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

class PPGValueFormatter: IndexAxisValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        val index = value.toInt()
        return if(index%25==0) "${index/25}S" else ""
    }

}
