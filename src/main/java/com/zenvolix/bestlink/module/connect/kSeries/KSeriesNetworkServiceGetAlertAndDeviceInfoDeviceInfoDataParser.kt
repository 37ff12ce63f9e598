/*
 * Parses the /device/getByUuid record whose battery, position and contacts override the config
 * settings.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.entity.DeviceInfoData
import com.zenvolix.bestlink.network.BodyDataParser

internal class KSeriesNetworkServiceGetAlertAndDeviceInfoDeviceInfoDataParser : BodyDataParser<DeviceInfoData>()
