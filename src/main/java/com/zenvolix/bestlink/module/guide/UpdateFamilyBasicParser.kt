/*
 * An Any-typed BodyParser used for the updateFmBasic reply, with no members of its own.
 */
package com.zenvolix.bestlink.module.guide

import com.zenvolix.bestlink.network.BodyParser

class UpdateFamilyBasicParser : BodyParser<Any>()
