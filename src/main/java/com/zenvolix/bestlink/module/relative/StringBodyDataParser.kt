package com.zenvolix.bestlink.module.relative

import com.google.gson.JsonElement
import com.zenvolix.bestlink.network.BodyDataParser

/**
 * Typed as a JSON tree so the body stays unparsed and can be parsed twice.
 */
class StringBodyDataParser : BodyDataParser<JsonElement>()
