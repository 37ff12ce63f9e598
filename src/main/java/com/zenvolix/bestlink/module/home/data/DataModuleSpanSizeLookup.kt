package com.zenvolix.bestlink.module.home.data

import androidx.recyclerview.widget.GridLayoutManager

/**
 * The first two items take the full row, the rest share it.
 */
class DataModuleSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        // Span 2 fills a whole row only when the grid's span count is 2.
        return if (position <= 1) 2 else 1
    }
}
