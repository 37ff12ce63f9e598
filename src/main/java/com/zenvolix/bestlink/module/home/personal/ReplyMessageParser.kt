package com.zenvolix.bestlink.module.home.personal

import com.zenvolix.bestlink.entity.ReplyMessage
import com.zenvolix.bestlink.network.BodyDataParser

/**
 * A concrete subclass fixes the parsed type to ReplyMessage for the latest-reply request.
 */
internal class ReplyMessageParser : BodyDataParser<ReplyMessage>()
