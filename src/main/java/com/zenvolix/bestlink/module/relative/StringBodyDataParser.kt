package com.zenvolix.bestlink.module.relative

import com.zenvolix.bestlink.network.BodyDataParser

/**
 * Typed as String so the body stays raw and can be parsed twice.
 */
class StringBodyDataParser : BodyDataParser<String>()
