/*
 * Parser for the device-match reply, which connectDevice awaits and then discards.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.network.BodyParser

internal class KSeriesNetworkServiceConnectDeviceResultParser : BodyParser<Any>()
