/*
 * Adds a suspending rebind flow to the device screen, in which the unbind step always runs before
 * any new connection is tried.
 */
package com.zenvolix.bestlink.module.connect

import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.entity.ProductType
import com.zenvolix.bestlink.module.connect.fSeries.FSeriesNetworkService
import com.zenvolix.bestlink.module.connect.kSeries.KSeriesNetworkService

// Unbinds the current device, then connects the given one or opens manual binding.
suspend fun MyDeviceActivity.bindAnotherDeviceSuspend(
    unbindType: ProductType,
    device: PlatformSupportDevice?
) {
    // Each series has its own teardown: three call activity methods, two call their network
    // service's disconnectDevice.
    when (unbindType) {
        is ProductType.GSeries -> unbindGSeries()
        is ProductType.SSeries -> unbindSSeries()
        is ProductType.ASeries -> unbindASeries()
        is ProductType.FSeries -> FSeriesNetworkService.disconnectDevice()
        is ProductType.KSeries -> KSeriesNetworkService.disconnectDevice()
    }
    // All rows, from 0 up to itemCount, are redrawn after the unbind.
    adapter.notifyItemRangeChanged(0, adapter.itemCount)
    if (device != null) {
        connectDevice(device)
    } else {
        AddNewDeviceActivity.bindNewDeviceManually(this@bindAnotherDeviceSuspend)
        // Only the manual path closes this screen; after connectDevice it stays open.
        finish()
    }
}
