/*
 * Binds BodyDataParser to an Int result and adds no members.
 */
package com.zenvolix.bestlink.module.home.main

import com.zenvolix.bestlink.network.BodyDataParser

class UnreadExpertMessageNumParser : BodyDataParser<Int>()
