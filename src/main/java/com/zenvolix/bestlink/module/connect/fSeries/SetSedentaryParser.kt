/*
 * Subclasses BodyParser with result type Any, adding no members of its own.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import com.zenvolix.bestlink.network.BodyParser

class SetSedentaryParser : BodyParser<Any>()
