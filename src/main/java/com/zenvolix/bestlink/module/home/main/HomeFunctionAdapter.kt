/*
 * Shows a fixed row of function entrances, where each item's integer picks its icon and title.
 * setUnread stores the expert-consult reply count and redraws every row. fillContent then shows
 * that count as a badge on item 2 only.
 */
package com.zenvolix.bestlink.module.home.main

import android.content.Context
import androidx.core.view.isVisible
import com.zenvolix.bestlink.R
import com.jstudio.jkit.adapter.BaseRecyclerAdapter
import com.jstudio.jkit.adapter.ListAdapter
import com.jstudio.jkit.gone
import kotlinx.android.synthetic.main.item_rv_function_entrance.*

/**
 * The function row of the home tab; each item is its function: 0 CVD risk, 1 health portrait,
 * 2 expert consult (carries the unread reply count), 3 health report.
 */
class HomeFunctionAdapter(context: Context, collection: ArrayList<Int>) : ListAdapter<Int>(context, collection) {

    private var unread = 0

    fun setUnread(num: Int) {
        unread = num
        notifyDataSetChanged()
    }

    override fun setViewLayout(type: Int) = R.layout.item_rv_function_entrance

    override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Int) {
        // Any value other than 0, 1 or 2 falls to the health report entry, for example 3 or 7.
        val (icon, name) = when (entity) {
            0 -> R.drawable.ic_special_attention to R.string.cvd_risk
            1 -> R.drawable.ic_user_profile to R.string.health_portrait
            2 -> R.drawable.ic_alert_reminder to R.string.expert_consult
            else -> R.drawable.ic_history to R.string.health_report
        }
        holder.entranceIcon.setImageResource(icon)
        holder.entranceName.setText(name)
        holder.entranceArrow.gone()
        // Every row gets the count text and dot background, but only item 2 with a count above 0
        // shows them; a count of 0 hides the badge.
        holder.entranceDesc.isVisible = entity == 2 && unread > 0
        holder.entranceDesc.text = unread.toString()
        holder.entranceDesc.setBackgroundResource(R.drawable.shape_unread_dot)
    }
}
