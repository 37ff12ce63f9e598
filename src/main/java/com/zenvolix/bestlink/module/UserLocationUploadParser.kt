/*
 * Binds the generic BodyParser to Any, so the result is not tied to a specific entity type.
 */
package com.zenvolix.bestlink.module

import com.zenvolix.bestlink.network.BodyParser

class UserLocationUploadParser : BodyParser<Any>()
