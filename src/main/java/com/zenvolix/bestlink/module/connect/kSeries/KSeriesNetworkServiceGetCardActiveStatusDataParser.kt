/*
 * Parses the SIM state. getCardActiveStatus turns request failures into null through tryAwait.
 */
package com.zenvolix.bestlink.module.connect.kSeries

import com.zenvolix.bestlink.entity.CardActiveStatus
import com.zenvolix.bestlink.network.BodyDataParser

internal class KSeriesNetworkServiceGetCardActiveStatusDataParser : BodyDataParser<CardActiveStatus>()
