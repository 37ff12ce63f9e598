package com.zenvolix.bestlink.module.connect.gSeries

import com.zenvolix.bestlink.network.BodyParser

/**
 * Adds nothing to BodyParser; the match request discards what it parses.
 */
class MatchDeviceBodyParser : BodyParser<Any>()
