/*
 * Supplies a BodyDataParser typed to User, used for the WeChat login response.
 */
package com.zenvolix.bestlink.wxapi

import com.zenvolix.bestlink.entity.User
import com.zenvolix.bestlink.network.BodyDataParser

class UserParser : BodyDataParser<User>()
