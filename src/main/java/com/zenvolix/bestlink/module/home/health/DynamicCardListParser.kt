/*
 * Parser for the message box response, typed to DynamicCardInfo items.
 */
package com.zenvolix.bestlink.module.home.health

import com.zenvolix.bestlink.entity.DynamicCardInfo
import com.zenvolix.bestlink.network.BodyArrayParser

class DynamicCardListParser : BodyArrayParser<DynamicCardInfo>()
