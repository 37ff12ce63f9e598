/*
 * Parser for the MESSAGE command reply that sendTextMessage returns.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.network.BodyParser

internal class KSeriesNetworkServiceSendTextMessageResultParser : BodyParser<Any>()
