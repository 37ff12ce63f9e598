/*
 * Binds BodyDataParser to PlatformSupportDevice so SportDetailActivity can look up a record's
 * device type.
 */
package com.zenvolix.bestlink.module.home.sport

import com.zenvolix.bestlink.entity.PlatformSupportDevice
import com.zenvolix.bestlink.network.BodyDataParser

class PlatformSupportDeviceParser : BodyDataParser<PlatformSupportDevice>()
