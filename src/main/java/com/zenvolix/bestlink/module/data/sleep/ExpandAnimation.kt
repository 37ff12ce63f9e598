/*
 * Grows a view's height linearly from zero to targetHeight as the animation runs, asking for a new
 * layout on every frame.
 */
package com.zenvolix.bestlink.module.data.sleep

import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

class ExpandAnimation constructor(private val view: View, private val targetHeight: Int) : Animation() {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        // On the final frame the height becomes WRAP_CONTENT so the view fits its content
        // afterwards; before that, targetHeight 200 at time 0.5 gives 100.
        val height = if (interpolatedTime == 1f) {
            ViewGroup.LayoutParams.WRAP_CONTENT
        } else {
            (targetHeight * interpolatedTime).toInt()
        }
        view.layoutParams.height = height
        view.requestLayout()
    }

    override fun willChangeBounds() = true

}
