/*
 * Builds one tab view up front and drives its colours through the selected state. A single
 * ColorStateList tints both the icon and the label, so flipping isSelected on the container
 * recolours both.
 */
package com.zenvolix.bestlink.view

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.zenvolix.bestlink.R

/** A bottom-bar tab: icon over label, both in the theme colour while selected and grey otherwise. */
class CustomTab(context: Context, @DrawableRes iconRes: Int, @StringRes textRes: Int, selected: Boolean) {

    /**
     * The selected state set comes first because a ColorStateList takes the first set that
     * matches. The empty set matches any state, so it acts as the default grey.
     */
    private val colors = ColorStateList(
        arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
        intArrayOf(ContextCompat.getColor(context, R.color.theme), ContextCompat.getColor(context, R.color.gray))
    )

    val view: View = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        addView(ImageView(context).apply {
            setImageResource(iconRes)
            // A tint list keeps the icon in step with the view's state without changing the
            // drawable itself.
            ImageViewCompat.setImageTintList(this, colors)
        })
        addView(TextView(context).apply {
            setText(textRes)
            setTextColor(colors)
            textSize = 11f
        })
        // ViewGroup passes the selected state on to its children, and that is what switches the
        // icon and label colours.
        isSelected = selected
    }

    companion object {
        /** Marks a tab view made by CustomTab as selected or not. */
        fun setSelected(view: View, selected: Boolean) {
            // Setting the state on the tab's root view is enough, for the same reason.
            view.isSelected = selected
        }
    }
}
