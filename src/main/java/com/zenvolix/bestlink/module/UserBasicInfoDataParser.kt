/*
 * Binds the generic BodyDataParser to UserBasicInfo, adding no members of its own.
 */
package com.zenvolix.bestlink.module

import com.zenvolix.bestlink.entity.UserBasicInfo
import com.zenvolix.bestlink.network.BodyDataParser

class UserBasicInfoDataParser : BodyDataParser<UserBasicInfo>()
