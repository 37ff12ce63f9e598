/*
 * Ties BodyDataParser to WarningCardInfo for the request in getHealthRiskCardInfo.
 */
package com.zenvolix.bestlink.module.data

import com.zenvolix.bestlink.entity.WarningCardInfo
import com.zenvolix.bestlink.network.BodyDataParser

class WarningCardInfoParser: BodyDataParser<WarningCardInfo>()
