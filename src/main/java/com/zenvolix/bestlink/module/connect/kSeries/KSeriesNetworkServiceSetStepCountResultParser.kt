/*
 * Parser for the PEDO command reply that setStepCountSwitch returns.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.network.BodyParser

internal class KSeriesNetworkServiceSetStepCountResultParser : BodyParser<Any>()
