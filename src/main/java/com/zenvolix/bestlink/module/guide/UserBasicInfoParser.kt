/*
 * A BodyDataParser typed to UserBasicInfo, with no members of its own.
 */
package com.zenvolix.bestlink.module.guide

import com.zenvolix.bestlink.entity.UserBasicInfo
import com.zenvolix.bestlink.network.BodyDataParser

class UserBasicInfoParser : BodyDataParser<UserBasicInfo>()
