/*
 * Parser for the FACTORY command reply that factoryReset returns.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.network.BodyParser

internal class KSeriesNetworkServiceResetResultParser : BodyParser<Any>()
