/*
 * Subclasses BodyDataParser typed to CardECStatus, adding no members of its own.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import com.zenvolix.bestlink.entity.CardECStatus
import com.zenvolix.bestlink.network.BodyDataParser

class ECStatusParser : BodyDataParser<CardECStatus>()
