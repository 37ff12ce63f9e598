/*
 * Subclasses BodyDataParser with result type Any, adding no members.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import com.zenvolix.bestlink.network.BodyDataParser

class ActivateCardDataParser : BodyDataParser<Any>()
