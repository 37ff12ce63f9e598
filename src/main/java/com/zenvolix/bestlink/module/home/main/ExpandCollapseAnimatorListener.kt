/*
 * Implements all four Animator.AnimatorListener callbacks with empty bodies, so an animator using
 * it does nothing on start, end, repeat or cancel.
 */
package com.zenvolix.bestlink.module.home.main

import android.animation.Animator

class ExpandCollapseAnimatorListener : Animator.AnimatorListener {

    override fun onAnimationStart(animation: Animator) {
    }

    override fun onAnimationEnd(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }

    override fun onAnimationCancel(animation: Animator) {
    }

}
