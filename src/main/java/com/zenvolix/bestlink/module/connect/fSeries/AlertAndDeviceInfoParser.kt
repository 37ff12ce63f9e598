/*
 * Subclasses BodyDataParser typed to DeviceInfoData, adding no members of its own.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import com.zenvolix.bestlink.entity.DeviceInfoData
import com.zenvolix.bestlink.network.BodyDataParser

class AlertAndDeviceInfoParser : BodyDataParser<DeviceInfoData>()
