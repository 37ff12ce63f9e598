/*
 * A BodyDataParser typed to User, with no members of its own.
 */
package com.zenvolix.bestlink.module.guide

import com.zenvolix.bestlink.entity.User
import com.zenvolix.bestlink.network.BodyDataParser

class UserParser : BodyDataParser<User>()
