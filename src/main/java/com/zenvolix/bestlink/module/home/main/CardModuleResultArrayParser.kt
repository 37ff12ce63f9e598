/*
 * Binds BodyArrayParser to CardModule elements; loadHomeModuleGlance uses it for cache-only reads.
 */
package com.zenvolix.bestlink.module.home.main

import com.zenvolix.bestlink.entity.CardModule
import com.zenvolix.bestlink.network.BodyArrayParser

class CardModuleResultArrayParser : BodyArrayParser<CardModule>()
