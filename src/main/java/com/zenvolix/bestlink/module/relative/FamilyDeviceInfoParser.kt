/*
 * Parser for device-info response bodies, decoded as DeviceInfoData.
 */
package com.zenvolix.bestlink.module.relative

import com.zenvolix.bestlink.entity.DeviceInfoData
import com.zenvolix.bestlink.network.BodyDataParser

class FamilyDeviceInfoParser : BodyDataParser<DeviceInfoData>()
