/*
 * Parser for activateCard, whose awaited result the caller ignores.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.network.BodyDataParser

internal class KSeriesNetworkServiceActivateCardDataParser : BodyDataParser<Any>()
