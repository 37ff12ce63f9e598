/*
 * Parser for the REMIND command reply that setAlarmClock returns.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.network.BodyParser

internal class KSeriesNetworkServiceSetAlarmClockResultParser : BodyParser<Any>()
