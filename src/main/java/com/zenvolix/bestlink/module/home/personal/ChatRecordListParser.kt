/*
 * Parses a response body array into ChatRecord items, reusing BodyArrayParser unchanged.
 */
package com.zenvolix.bestlink.module.home.personal

import com.zenvolix.bestlink.entity.ChatRecord
import com.zenvolix.bestlink.network.BodyArrayParser

class ChatRecordListParser : BodyArrayParser<ChatRecord>()
