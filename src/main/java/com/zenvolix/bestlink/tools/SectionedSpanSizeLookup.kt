/*
 * Sizes grid cells for a sectioned adapter: section header and footer positions span the full row
 * of layoutManager's spanCount, and every other item takes one span.
 */
package com.zenvolix.bestlink.tools

import androidx.recyclerview.widget.GridLayoutManager

class SectionedSpanSizeLookup(val adapter: SectionedRecyclerViewAdapter<*,*,*>,
                              val layoutManager: GridLayoutManager) : GridLayoutManager.SpanSizeLookup() {
    override fun getSpanSize(position: Int): Int {
        return if (adapter.isSectionHeaderPosition(position) || adapter.isSectionFooterPosition(position)) {
            layoutManager.spanCount
        } else {
            1
        }
    }
}
