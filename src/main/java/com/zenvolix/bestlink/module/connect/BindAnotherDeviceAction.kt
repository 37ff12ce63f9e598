/*
 * Wraps the activity's bindAnotherDevice call as a no-argument function, passing the stored device
 * type and a null device.
 */
package com.zenvolix.bestlink.module.connect

import com.zenvolix.bestlink.entity.ProductType

class BindAnotherDeviceAction(
    private val activity: MyDeviceActivity,
    private val savedDeviceType: ProductType
) : () -> Unit {

    override fun invoke() {
        activity.bindAnotherDevice(savedDeviceType, null)
    }

}
