/*
 * Binds the generic BodyDataParser to WarningCardInfo, adding no members of its own.
 */
package com.zenvolix.bestlink.module

import com.zenvolix.bestlink.entity.WarningCardInfo
import com.zenvolix.bestlink.network.BodyDataParser

class WarningCardInfoResultParser : BodyDataParser<WarningCardInfo>()
