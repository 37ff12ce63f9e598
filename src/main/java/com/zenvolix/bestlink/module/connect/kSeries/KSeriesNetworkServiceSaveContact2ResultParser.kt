/*
 * Parser for the PHL2 command reply that saveContact2 returns.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.network.BodyParser

internal class KSeriesNetworkServiceSaveContact2ResultParser : BodyParser<Any>()
