/*
 * Parser for the profile command reply that changeProfile returns.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.network.BodyParser

internal class KSeriesNetworkServiceChangeProfileResultParser : BodyParser<Any>()
