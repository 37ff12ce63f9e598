// Stands in for MPAndroidChart's Highlight (com.github.mikephil.charting.highlight): the picked x, y and data set.
package com.github.mikephil.charting.highlight

class Highlight(val x: Float, val y: Float, val dataSetIndex: Int)
