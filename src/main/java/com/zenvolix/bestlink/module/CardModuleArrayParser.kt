/*
 * Binds the generic BodyArrayParser to CardModule, adding no members of its own.
 */
package com.zenvolix.bestlink.module

import com.zenvolix.bestlink.entity.CardModule
import com.zenvolix.bestlink.network.BodyArrayParser

class CardModuleArrayParser: BodyArrayParser<CardModule>()
