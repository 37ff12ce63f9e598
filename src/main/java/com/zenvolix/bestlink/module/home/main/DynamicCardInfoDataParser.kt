/*
 * Binds BodyDataParser to a DynamicCardInfo result and adds no members.
 */
package com.zenvolix.bestlink.module.home.main

import com.zenvolix.bestlink.entity.DynamicCardInfo
import com.zenvolix.bestlink.network.BodyDataParser

class DynamicCardInfoDataParser : BodyDataParser<DynamicCardInfo>()
