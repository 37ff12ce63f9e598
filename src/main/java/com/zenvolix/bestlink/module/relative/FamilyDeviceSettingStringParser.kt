package com.zenvolix.bestlink.module.relative

import com.zenvolix.bestlink.network.BodyDataParser

/**
 * Returns the body data as a plain string, leaving decoding to the caller.
 */
class FamilyDeviceSettingStringParser : BodyDataParser<String>()
