/*
 * Supplies the VPOperateManager instance obtained with the application object, callable as a plain
 * function.
 */
package com.zenvolix.bestlink.module.connect.aSeries

import com.zenvolix.bestlink.basic.CommonApp
import com.evmero.protocol.VPOperateManager

internal object VpoManagerProvider : () -> VPOperateManager {
    override fun invoke(): VPOperateManager = VPOperateManager.getMangerInstance(CommonApp.obtain())
}
