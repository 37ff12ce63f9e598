/*
 * Parser for the upload reply, typed Any because the result is discarded.
 */
package com.zenvolix.bestlink.module.data.temperature

import com.zenvolix.bestlink.network.BodyParser

class UploadResultParser : BodyParser<Any>()
