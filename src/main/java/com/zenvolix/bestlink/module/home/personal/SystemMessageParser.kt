package com.zenvolix.bestlink.module.home.personal

import com.zenvolix.bestlink.entity.SystemMessage
import com.zenvolix.bestlink.network.BodyDataParser

/**
 * A concrete subclass fixes the parsed type to SystemMessage for the latest-system-message
 * request.
 */
internal class SystemMessageParser : BodyDataParser<SystemMessage>()
