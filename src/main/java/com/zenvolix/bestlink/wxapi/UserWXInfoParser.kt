/*
 * Supplies a BodyDataParser typed to UserWXInfo, used for the WeChat info lookup.
 */
package com.zenvolix.bestlink.wxapi

import com.zenvolix.bestlink.entity.UserWXInfo
import com.zenvolix.bestlink.network.BodyDataParser

class UserWXInfoParser : BodyDataParser<UserWXInfo>()
