/*
 * Parses the user config update response body into an untyped result.
 */
package com.zenvolix.bestlink.module.connect.fSeries

import com.zenvolix.bestlink.network.BodyParser

class UserConfigUpdateParser : BodyParser<Any>()
