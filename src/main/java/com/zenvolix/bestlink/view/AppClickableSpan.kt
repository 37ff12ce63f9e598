/*
 * Styles a clickable text range with a fixed colour, no underline and a transparent background,
 * and offers a helper that attaches such a span around a plain lambda, so callers supply only the
 * click action.
 */
package com.zenvolix.bestlink.view

import android.graphics.Color
import android.text.Spannable
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

abstract class AppClickableSpan(
    private val textColor: Int
) : ClickableSpan() {

    companion object {
        fun setSpan(
            spannable: Spannable,
            textColor: Int,
            start: Int,
            end: Int,
            click: () -> Unit
        ): Spannable {
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of start..end outside
            // the clickable range; the same spannable is returned for chaining.
            spannable.setSpan(object : AppClickableSpan(textColor) {
                override fun onClick(widget: View) {
                    click.invoke()
                }

            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return spannable
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        // super applies the default link colour and underline first, so the three lines after it
        // must come later to override them.
        super.updateDrawState(ds)
        ds.bgColor = Color.TRANSPARENT
        ds.color = textColor
        ds.isUnderlineText = false
    }
}
