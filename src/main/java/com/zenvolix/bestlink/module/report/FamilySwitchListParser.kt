/*
 * Parses a response body array into RelationVipEntity items.
 */
package com.zenvolix.bestlink.module.report

import com.zenvolix.bestlink.entity.RelationVipEntity
import com.zenvolix.bestlink.network.BodyArrayParser

class FamilySwitchListParser:BodyArrayParser<RelationVipEntity>()
