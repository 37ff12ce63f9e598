/*
 * Parses the card number string that shouldShowWhiteList returns, or null on failure.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.network.BodyDataParser

internal class KSeriesNetworkServiceShouldShowWhiteListDataParser : BodyDataParser<String>()
