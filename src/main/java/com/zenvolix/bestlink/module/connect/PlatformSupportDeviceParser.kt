/*
 * Binds BodyArrayParser to PlatformSupportDevice, so responses parse into lists of that entity.
 */
package com.zenvolix.bestlink.module.connect

import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.network.BodyArrayParser

class PlatformSupportDeviceParser : BodyArrayParser<PlatformSupportDevice>()
