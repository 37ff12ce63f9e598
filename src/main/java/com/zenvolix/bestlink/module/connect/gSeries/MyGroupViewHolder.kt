/*
 * Holds the text view of a group header in an expandable list, found once when the holder is
 * built.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.view.View
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder

class MyGroupViewHolder(itemView: View) : AbstractExpandableItemViewHolder(itemView) {

    var textView: TextView = itemView.findViewById(R.id.deviceFunGroupName)

}
