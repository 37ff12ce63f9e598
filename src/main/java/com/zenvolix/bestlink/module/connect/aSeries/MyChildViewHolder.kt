/*
 * Holds a child row of an expandable list, keeping its root view and a text view that is looked up
 * once at construction.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import android.view.View
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder

class MyChildViewHolder(itemView: View) : AbstractExpandableItemViewHolder(itemView) {
    val layout: View = itemView
    var textView: TextView = itemView.findViewById<View>(R.id.functionName) as TextView
}
