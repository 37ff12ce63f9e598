/*
 * Subclasses BodyDataParser typed to Boolean, adding no members of its own.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import com.zenvolix.bestlink.network.BodyDataParser

class ToggleVibrateParser : BodyDataParser<Boolean>()
