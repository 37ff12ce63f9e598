/*
 * Parser for addWhiteListContact, whose result is returned as ResultBodyData<Any>.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.network.BodyParser

internal class KSeriesNetworkServiceAddWhiteListContactResultParser : BodyParser<Any>()
