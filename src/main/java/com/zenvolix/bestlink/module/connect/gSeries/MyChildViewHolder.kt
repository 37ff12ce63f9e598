/*
 * Holds the views of one child row in an expandable list: the row's root view and its functionName
 * text.
 */
package com.zenvolix.bestlink.module.connect.gSeries

import android.view.View
import android.widget.TextView
import com.zenvolix.bestlink.R
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder

class MyChildViewHolder(itemView: View) : AbstractExpandableItemViewHolder(itemView) {
    var textView: TextView
    val layout: View

    init {
        // apply returns itemView itself, so layout is the row's root view.
        layout = itemView.apply {
            textView = this.findViewById(R.id.functionName)
        }

    }
}
