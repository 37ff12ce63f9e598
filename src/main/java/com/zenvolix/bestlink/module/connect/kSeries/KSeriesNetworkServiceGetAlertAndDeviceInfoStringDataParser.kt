package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.network.BodyDataParser

/**
 * Same endpoint family as the DeviceInfoData parser, but the payload is read as a JSON tree (parsed twice by the caller).
 */
internal class KSeriesNetworkServiceGetAlertAndDeviceInfoStringDataParser : BodyDataParser<com.google.gson.JsonElement>()
