/*
 * Parser for the PHL command reply that saveContact returns.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.network.BodyParser

internal class KSeriesNetworkServiceSaveContactResultParser : BodyParser<Any>()
