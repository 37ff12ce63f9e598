/*
 * An animation listener whose start, repeat and end callbacks are all empty, so attaching it adds
 * no behavior.
 */
package com.zenvolix.bestlink.module.data.sleep

import android.view.animation.Animation

class ExpandAnimationListener constructor() : Animation.AnimationListener {

    override fun onAnimationRepeat(animation: Animation) {
    }

    override fun onAnimationStart(animation: Animation) {
    }

    override fun onAnimationEnd(animation: Animation) {
    }
}
