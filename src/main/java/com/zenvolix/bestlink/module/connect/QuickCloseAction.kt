/*
 * Wraps the swipe layout's quickClose as a no-argument function for callbacks.
 */
package com.zenvolix.bestlink.module.connect

import com.zenvolix.bestlink.view.SwipeMenuLayout

class QuickCloseAction(
    private val layout: SwipeMenuLayout
) : () -> Unit {

    override fun invoke() {
        layout.quickClose()
    }

}
