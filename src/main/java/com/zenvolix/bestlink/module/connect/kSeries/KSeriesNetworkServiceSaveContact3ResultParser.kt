/*
 * Parser for the PHL3 command reply that saveContact3 returns.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.network.BodyParser

internal class KSeriesNetworkServiceSaveContact3ResultParser : BodyParser<Any>()
