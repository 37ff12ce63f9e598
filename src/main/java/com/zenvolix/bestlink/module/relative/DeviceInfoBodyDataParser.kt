/*
 * Binds the shared body parser to DeviceInfoData for device lookups.
 */
package com.zenvolix.bestlink.module.relative

import com.zenvolix.bestlink.entity.DeviceInfoData
import com.zenvolix.bestlink.network.BodyDataParser

class DeviceInfoBodyDataParser : BodyDataParser<DeviceInfoData>()
