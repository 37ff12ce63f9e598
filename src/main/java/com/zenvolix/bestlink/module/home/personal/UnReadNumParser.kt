package com.zenvolix.bestlink.module.home.personal

import com.zenvolix.bestlink.network.BodyDataParser

/**
 * A concrete subclass fixes the parsed type to Int for the unread-reply count.
 */
internal class UnReadNumParser : BodyDataParser<Int>()
