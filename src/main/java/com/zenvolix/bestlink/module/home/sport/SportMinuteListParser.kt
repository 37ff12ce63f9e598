/*
 * Binds BodyArrayParser to SportMinute for the per-minute list request in SportDetailActivity.
 */
package com.zenvolix.bestlink.module.home.sport

import com.zenvolix.bestlink.entity.SportMinute
import com.zenvolix.bestlink.network.BodyArrayParser

class SportMinuteListParser : BodyArrayParser<SportMinute>()
