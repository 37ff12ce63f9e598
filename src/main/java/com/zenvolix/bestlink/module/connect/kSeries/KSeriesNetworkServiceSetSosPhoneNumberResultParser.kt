/*
 * Parser for the SOS command reply that setSosPhoneNumber returns.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.network.BodyParser

internal class KSeriesNetworkServiceSetSosPhoneNumberResultParser : BodyParser<Any>()
