/*
 * Subclasses BodyDataParser typed to CardECLink, adding no members of its own.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import com.zenvolix.bestlink.entity.CardECLink
import com.zenvolix.bestlink.network.BodyDataParser

class ECLinkParser : BodyDataParser<CardECLink>()
