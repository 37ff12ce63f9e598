package com.zenvolix.bestlink.module.connect.gSeries

import com.zenvolix.bestlink.basic.CommonApp
import com.evmero.protocol.VPOperateManager

/**
 * Calls getMangerInstance on each invocation instead of holding a reference.
 */
val vpoManager: () -> VPOperateManager = { VPOperateManager.getMangerInstance(CommonApp.obtain()) }
