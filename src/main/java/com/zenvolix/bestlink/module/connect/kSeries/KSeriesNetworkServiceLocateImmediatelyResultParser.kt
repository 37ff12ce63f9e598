/*
 * Parser for the CR command reply that locateImmediately returns.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.network.BodyParser

internal class KSeriesNetworkServiceLocateImmediatelyResultParser : BodyParser<Any>()
