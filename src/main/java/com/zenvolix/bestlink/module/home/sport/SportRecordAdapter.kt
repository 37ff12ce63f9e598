/*
 * Binds each sport record to one list row: an icon picked from the record's type, its time as
 * "MM/dd HH:mm", its activity name, and a single detail line. The detail line joins the formatted
 * duration, the formatted calories and the heart rate with " · ". Every view type uses one layout,
 * which defaults to the record row but can be swapped through the constructor so the same binding
 * can serve another row design holding the same view ids.
 */
package com.zenvolix.bestlink.module.home.sport

import android.content.Context
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.SingleSportRecordData
import com.zenvolix.bestlink.tools.formatCalorie
import com.zenvolix.bestlink.tools.formatSportDuration
import com.zenvolix.bestlink.tools.forString
import com.google.android.material.imageview.ShapeableImageView
import com.jstudio.jkit.TimeKit
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter

/**
 * layoutRes is returned for every view type, so any replacement layout must contain sportType,
 * sportTime, sportTypeName and sportDetail or the lookups below fail.
 */
class SportRecordAdapter(context: Context, private val layoutRes: Int = R.layout.item_rv_sport_record) :
    ListAdapter<SingleSportRecordData>(context, null) {
    override fun setViewLayout(type: Int): Int {
        return layoutRes
    }

    override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: SingleSportRecordData) {
        holder.containerView!!.findViewById<ShapeableImageView>(R.id.sportType)
            .setImageResource(entity.getIconByType())
        holder.containerView!!.findViewById<TextView>(R.id.sportTime).text =
            TimeKit.toPatternString(entity.recordTime, "MM/dd HH:mm")
        holder.containerView!!.findViewById<TextView>(R.id.sportTypeName).text =
            entity.activityName
        val formatSportDuration = formatSportDuration(entity.duration)
        val formatCalorie = formatCalorie(entity.calorie)
        // Heart rate is printed raw with the per-minute unit string appended, so a value of 120
        // becomes "120" followed directly by that unit, with no space unless the string itself
        // starts with one.
        val hearRateString =
            "${entity.heartRate}${forString(R.string.beats_per_min)}"
        // For example, a duration text D, a calorie text C and a rate text R produce "D · C · R"
        // in one TextView.
        holder.containerView!!.findViewById<TextView>(R.id.sportDetail).text =
            "$formatSportDuration · $formatCalorie · $hearRateString"
    }
}
