/*
 * Lists footprint records in two layouts chosen by each item's tag: passing points and stays. The
 * view type comes from the tag, setViewLayout maps it to a layout, and fillContent fills only the
 * views of that layout. Times are "yyyy-MM-dd HH:mm" strings, shown as HH:mm and used to compute
 * stay hours.
 */
package com.zenvolix.bestlink.module.connect

import android.content.Context
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.zenvolix.bestlink.entity.FootPrintList
import com.zenvolix.bestlink.tools.changeTimeToStamp
import com.zenvolix.bestlink.tools.forString
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.round
import kotlin.math.abs

class FootPrintAdapter(context: Context):ListAdapter<FootPrintList>(context) {

    /**
     * Returns an empty string if either time is missing. abs makes argument order irrelevant:
     * 08:00 to 09:30 gives 5,400,000 ms, then 5400 s, then 1.5 hours before round().
     */
    private fun calStayTime(startTime: String?, endTime: String?): String {
        if (startTime.isNullOrEmpty() || endTime.isNullOrEmpty())
            return ""
        return ((abs(changeTimeToStamp(startTime,"yyyy-MM-dd HH:mm") - changeTimeToStamp(endTime,"yyyy-MM-dd HH:mm")) / 1000) / 3600.0).round()
    }

    override fun setViewLayout(type: Int): Int {
        // Tag 0 picks the pass layout and every other tag the stay layout.
        return if (type == 0) R.layout.item_rv_foot_print_pass else R.layout.item_rv_foot_print_stay
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position).tag
    }

    override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: FootPrintList) {
        // Tags other than 0 or 1 leave the views unfilled.
        when(entity.tag){
            0->{
                holder.containerView?.findViewById<TextView>(R.id.street)!!.text = entity.street
                // substring(11,16) takes the HH:mm part of "yyyy-MM-dd HH:mm", so the string needs
                // at least 16 characters.
                holder.containerView?.findViewById<TextView>(R.id.timePoint)!!.text = entity.startTime?.substring(11,16)
            }
            1->{
                holder.containerView?.findViewById<TextView>(R.id.streetStay)!!.text = entity.street
                holder.containerView?.findViewById<TextView>(R.id.time)!!.text = "${entity.startTime?.substring(11,16)}~${entity.endTime?.substring(11,16)}"

                // The text is the stay label, a colon, the rounded hours, then the hour unit
                // string.
                holder.containerView?.findViewById<TextView>(R.id.stayTime)!!.text = forString(R.string.stay) +":"+calStayTime(entity.startTime, entity.endTime)+ forString(R.string.hour)
            }
        }
    }


}
