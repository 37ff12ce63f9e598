/*
 * Turns flat adapter positions into sections of one header row, the section's item rows and an
 * optional footer row, and passes view-holder creation and binding on to the subclass by row type.
 * Every position query walks the sections from the start through slotOf, so getItemCount and
 * slotOf must read the same section counts. The subclass's counts must stay unchanged between
 * RecyclerView reading the item count and its later bind calls, unless the adapter is notified.
 */
package com.zenvolix.bestlink.tools

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A list in sections: each section is a header row [H], its item rows [VH] and, when
 * hasFooterInSection, a footer row [F]. Positions are counted across all sections in that order.
 */
abstract class SectionedRecyclerViewAdapter<H : RecyclerView.ViewHolder, VH : RecyclerView.ViewHolder, F : RecyclerView.ViewHolder> :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Where a position lands: its section, its index in that section, and its row type. */
    private class Slot(val section: Int, val index: Int, val type: Int)

    /**
     * Walks the sections in order, taking the header, the item block and any footer off the
     * position until it lands, so each call costs time in step with the number of sections.
     * Example: two sections of 2 items each, with a footer only in section 0. Position 3 goes 3 to
     * 2 to 0 and hits section 0's footer, and position 4 falls through to section 1's header.
     */
    private fun slotOf(position: Int): Slot {
        var at = position
        for (section in 0 until getSectionCount()) {
            // Headers and footers carry index -1, and only item rows get a real index within their
            // section.
            if (at == 0) return Slot(section, -1, TYPE_HEADER)
            at--
            val count = getItemCountForSection(section)
            if (at < count) return Slot(section, at, TYPE_ITEM)
            at -= count
            if (hasFooterInSection(section)) {
                if (at == 0) return Slot(section, -1, TYPE_FOOTER)
                at--
            }
        }
        /**
         * Reached for any position at or past getItemCount, which includes every position when
         * there are no sections.
         */
        throw IndexOutOfBoundsException("position $position")
    }

    /**
     * A section with zero items still adds its header row, plus its footer when it has one.
     */
    override fun getItemCount() =
        (0 until getSectionCount()).sumOf { 1 + getItemCountForSection(it) + if (hasFooterInSection(it)) 1 else 0 }

    override fun getItemViewType(position: Int) = slotOf(position).type

    fun isSectionHeaderPosition(position: Int) = slotOf(position).type == TYPE_HEADER

    fun isSectionFooterPosition(position: Int) = slotOf(position).type == TYPE_FOOTER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        TYPE_HEADER -> onCreateSectionHeaderViewHolder(parent, viewType)
        // The !! means any section that reports a footer must get a non-null holder back, or
        // creation throws NullPointerException.
        TYPE_FOOTER -> onCreateSectionFooterViewHolder(parent, viewType)!!
        else -> onCreateItemViewHolder(parent, viewType)
    }

    /**
     * These casts are not checked here, so each create method must return the holder type that its
     * matching bind method expects.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val slot = slotOf(position)
        when (slot.type) {
            TYPE_HEADER -> onBindSectionHeaderViewHolder(holder as H, slot.section)
            TYPE_FOOTER -> onBindSectionFooterViewHolder(holder as F, slot.section)
            else -> onBindItemViewHolder(holder as VH, slot.section, slot.index)
        }
    }

    protected abstract fun getSectionCount(): Int
    protected abstract fun getItemCountForSection(section: Int): Int
    protected abstract fun hasFooterInSection(section: Int): Boolean
    protected abstract fun onCreateSectionHeaderViewHolder(parent: ViewGroup, viewType: Int): H
    protected abstract fun onCreateSectionFooterViewHolder(parent: ViewGroup, viewType: Int): F?
    protected abstract fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): VH
    protected abstract fun onBindSectionHeaderViewHolder(holder: H, section: Int)
    protected abstract fun onBindSectionFooterViewHolder(holder: F, section: Int)
    protected abstract fun onBindItemViewHolder(holder: VH, section: Int, position: Int)

    private companion object {
        // Only these three negative view types come out of getItemViewType, and
        // onCreateItemViewHolder receives any type that is neither header nor footer.
        const val TYPE_HEADER = -1
        const val TYPE_FOOTER = -2
        const val TYPE_ITEM = -3
    }
}
