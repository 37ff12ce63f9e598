/*
 * Parser for the FIND command reply that findDevice returns.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.network.BodyParser

internal class KSeriesNetworkServiceFindDeviceResultParser : BodyParser<Any>()
