/*
 * Subclasses BodyDataParser typed to String, adding no members of its own.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import com.zenvolix.bestlink.network.BodyDataParser

class ShouldShowWhiteListParser : BodyDataParser<String>()
