/*
 * Parses a response body into a VipInfoEntity for membership tips.
 */
package com.zenvolix.bestlink.module.report

import com.zenvolix.bestlink.entity.VipInfoEntity
import com.zenvolix.bestlink.network.BodyDataParser

class VipInfoEntityParser : BodyDataParser<VipInfoEntity>()
