/*
 * An Any-typed BodyParser with no members of its own.
 */
package com.zenvolix.bestlink.module.guide

import com.zenvolix.bestlink.network.BodyParser

class UploadBpInfoParser : BodyParser<Any>()
