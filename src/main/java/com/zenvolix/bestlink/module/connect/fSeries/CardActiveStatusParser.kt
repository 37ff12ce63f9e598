/*
 * Subclasses BodyDataParser typed to CardActiveStatus, adding no members of its own.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import com.zenvolix.bestlink.entity.CardActiveStatus
import com.zenvolix.bestlink.network.BodyDataParser

class CardActiveStatusParser : BodyDataParser<CardActiveStatus>()
