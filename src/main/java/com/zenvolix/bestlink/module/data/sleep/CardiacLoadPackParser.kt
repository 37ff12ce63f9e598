/*
 * Declares a parser that turns a body-data response into a CardiacLoadPack.
 */
package com.zenvolix.bestlink.module.data.sleep

import com.zenvolix.bestlink.entity.CardiacLoadPack
import com.zenvolix.bestlink.network.BodyDataParser

class CardiacLoadPackParser : BodyDataParser<CardiacLoadPack>()
