/*
 * Parser for the UPLOAD command reply that setDataUploadFrequency returns.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.network.BodyParser

internal class KSeriesNetworkServiceSetDataUploadFrequencyResultParser : BodyParser<Any>()
