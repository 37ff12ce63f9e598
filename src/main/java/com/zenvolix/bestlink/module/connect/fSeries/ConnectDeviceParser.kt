package com.zenvolix.bestlink.module.connect.fSeries

import com.zenvolix.bestlink.network.BodyParser

/**
 * Used by connectDeviceScope, which discards the parsed result and only waits for completion.
 */
class ConnectDeviceParser : BodyParser<Any>()
