/*
 * An Any-typed BodyParser used for the updateBasic reply, with no members of its own.
 */
package com.zenvolix.bestlink.module.guide

import com.zenvolix.bestlink.network.BodyParser

class UpdateBasicParser : BodyParser<Any>()
