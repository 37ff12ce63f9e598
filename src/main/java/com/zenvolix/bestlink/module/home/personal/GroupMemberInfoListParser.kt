/*
 * Parses a response body array into GroupMemberInfo items via BodyArrayParser.
 */
package com.zenvolix.bestlink.module.home.personal

import com.zenvolix.bestlink.entity.GroupMemberInfo
import com.zenvolix.bestlink.network.BodyArrayParser

class GroupMemberInfoListParser : BodyArrayParser<GroupMemberInfo>()
