/*
 * Closes the swipe menu at once, then reads the adapter item at the stored position and hands it
 * with that position to delDevice.
 */
package com.zenvolix.bestlink.module.connect

import com.zenvolix.bestlink.view.SwipeMenuLayout

class CloseAndDeleteAction(
    private val layout: SwipeMenuLayout,
    private val activity: MyDeviceActivity,
    private val position: Int
) : () -> Unit {

    override fun invoke() {
        layout.quickClose()
        activity.adapter.getItem(position).let {
            activity.delDevice(position, it)
        }
    }

}
