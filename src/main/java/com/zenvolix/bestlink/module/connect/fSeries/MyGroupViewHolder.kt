/*
 * Holds the group row of an expandable list, looking up its group-name TextView by id once per
 * holder.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.view.View
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder

class MyGroupViewHolder(itemView: View) : AbstractExpandableItemViewHolder(itemView) {
    var textView: TextView = itemView.findViewById(R.id.deviceFunGroupName)
}
