/*
 * Lays out a year's blood sugar readings for an expandable RecyclerView: each MonthItem is a group
 * row showing its title, and each BloodSugarItem in its list is a child row. Counts and stable ids
 * are read directly from the items list given to the constructor, so that list's order decides
 * positions and each item's index decides its id. Child rows turn the reading's timePeriod number
 * into a meal label and its gradeCode into a grade label and colour.
 */
package com.zenvolix.bestlink.module.data.bs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.tools.forColor
import com.zenvolix.bestlink.tools.forString
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.round

/** One month of the year's readings: [title] is "yyyy/MM". */
data class MonthItem(val index: Int, val title: String, val list: MutableList<BloodSugarItem>)

/** One reading of a month. */
data class BloodSugarItem(
    val index: Int,
    val measureMode: Int,
    val recordTime: Long,
    val ghb: Double,
    val timePeriod: Int,
    val gradeCode: String?
)

/** Months as groups, each month's readings (time, period, value and grade) as its children. */
class BloodSugarHistoryAdapter(private val items: MutableList<MonthItem>) :
    AbstractExpandableItemAdapter<BloodSugarHistoryAdapter.Holder, BloodSugarHistoryAdapter.Holder>() {

    /**
     * One holder type serves both group and child rows; views are looked up by id on every bind
     * rather than cached.
     */
    class Holder(itemView: View) : AbstractExpandableItemViewHolder(itemView)

    init {
        /**
         * Ids come from each item's index, so indexes must be unique among the groups and among
         * one group's children, or different rows get the same id.
         */
        setHasStableIds(true)
    }

    override fun getGroupCount() = items.size
    override fun getChildCount(groupPosition: Int) = items[groupPosition].list.size
    override fun getGroupId(groupPosition: Int) = items[groupPosition].index.toLong()
    /**
     * A child's id is its reading's own index, not its position in the month.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int) = items[groupPosition].list[childPosition].index.toLong()

    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_rv_bs_history_month, parent, false))

    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_rv_bs_history_record, parent, false))

    override fun onBindGroupViewHolder(holder: Holder, groupPosition: Int, viewType: Int) {
        holder.itemView.findViewById<TextView>(R.id.monthTitle).text = items[groupPosition].title
    }

    override fun onBindChildViewHolder(holder: Holder, groupPosition: Int, childPosition: Int, viewType: Int) {
        val item = items[groupPosition].list[childPosition]
        // Only month, day and time are shown, since the group title already carries the year and
        // month.
        holder.itemView.findViewById<TextView>(R.id.recordTime).text = TimeKit.toPatternString(item.recordTime, "MM/dd HH:mm")
        // Period 4, 0 and any number other than 1 to 3 all fall to the random label.
        holder.itemView.findViewById<TextView>(R.id.timePeriod).setText(
            when (item.timePeriod) {
                1 -> R.string.fasting
                2 -> R.string.postprandial
                3 -> R.string.before_meal
                else -> R.string.random
            }
        )
        // The rounded value is followed by the unit string, separated by a space.
        holder.itemView.findViewById<TextView>(R.id.value).text = "${item.ghb.round()} ${forString(R.string.mmolL)}"
        // Only the exact codes BS_LOW and BS_HIGH count as abnormal; a null or any other code
        // shows as normal in the normal colour.
        val (grade, color) = when (item.gradeCode) {
            "BS_LOW" -> R.string.too_low to R.color.label_warning
            "BS_HIGH" -> R.string.too_high to R.color.label_error
            else -> R.string.normal to R.color.label_normal
        }
        holder.itemView.findViewById<TextView>(R.id.grade).apply {
            setText(grade)
            setTextColor(forColor(color))
        }
    }

    /** Months stay as they are (the screen opens them all); a tap does not fold them. */
    override fun onCheckCanExpandOrCollapseGroup(holder: Holder, groupPosition: Int, x: Int, y: Int, expand: Boolean) = false
}
