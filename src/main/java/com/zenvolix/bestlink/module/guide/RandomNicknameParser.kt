/*
 * A String-typed BodyDataParser with no members of its own.
 */
package com.zenvolix.bestlink.module.guide

import com.zenvolix.bestlink.network.BodyDataParser

class RandomNicknameParser : BodyDataParser<String>()
