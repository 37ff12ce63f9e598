/*
 * Reads the MONITOR command reply as the Boolean that startGuardianListening returns.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.network.BodyDataParser

internal class KSeriesNetworkServiceStartGuardianListeningDataParser : BodyDataParser<Boolean>()
