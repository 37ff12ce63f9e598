/*
 * Holds the child row views of an expandable list: the functionName text and the whole item view,
 * exposed as layout.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import android.view.View
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder

class MyChildViewHolder(itemView: View) : AbstractExpandableItemViewHolder(itemView) {
    var textView: TextView = itemView.findViewById(R.id.functionName)
    val layout = itemView
}
