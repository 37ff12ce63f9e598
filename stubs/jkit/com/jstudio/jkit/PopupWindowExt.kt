// Stand-in for com.jstudio.jkit (the author's private kit, served by no registry): PopupWindowExt and createPopupWindow.
package com.jstudio.jkit

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.annotation.LayoutRes

/** A popup around an inflated layout; a touch outside it closes it. */
class PopupWindowExt(val containerView: View) :
    PopupWindow(containerView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true) {
    init {
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        isOutsideTouchable = true
    }
}

fun Context.createPopupWindow(@LayoutRes layout: Int) = PopupWindowExt(LayoutInflater.from(this).inflate(layout, null))

fun PopupWindowExt.show(anchor: View, x: Int, y: Int, gravity: Int) = showAsDropDown(anchor, x, y, gravity)
