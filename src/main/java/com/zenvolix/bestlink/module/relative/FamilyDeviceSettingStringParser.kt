package com.zenvolix.bestlink.module.relative

import com.google.gson.JsonElement
import com.zenvolix.bestlink.network.BodyDataParser

/**
 * Returns the body data as a JSON tree, leaving decoding to the caller.
 */
class FamilyDeviceSettingStringParser : BodyDataParser<JsonElement>()
