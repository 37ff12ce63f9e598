/*
 * Parses the address-book query into the FSeriesWhiteListContact list that the shared F-series
 * checks evaluate.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.entity.FSeriesWhiteListContact
import com.zenvolix.bestlink.network.BodyArrayParser

internal class KSeriesNetworkServiceQueryAllWhiteListContactListParser : BodyArrayParser<FSeriesWhiteListContact>()
