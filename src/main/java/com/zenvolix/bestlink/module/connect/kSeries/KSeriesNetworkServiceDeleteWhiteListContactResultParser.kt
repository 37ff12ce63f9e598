/*
 * Declares a BodyParser subclass typed to Any with no members.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.network.BodyParser

internal class KSeriesNetworkServiceDeleteWhiteListContactResultParser : BodyParser<Any>()
