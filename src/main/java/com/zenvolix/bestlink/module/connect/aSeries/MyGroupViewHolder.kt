/*
 * Holds a group header row of an expandable list, caching its name text view when the holder is
 * created.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import android.view.View
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder

class MyGroupViewHolder(itemView: View) : AbstractExpandableItemViewHolder(itemView) {
    var textView: TextView = itemView.findViewById<View>(R.id.deviceFunGroupName) as TextView
}
