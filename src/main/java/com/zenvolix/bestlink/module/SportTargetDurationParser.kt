/*
 * Binds the generic BodyParser to SportTargetDuration, adding no members of its own.
 */
package com.zenvolix.bestlink.module

import com.zenvolix.bestlink.entity.SportTargetDuration
import com.zenvolix.bestlink.network.BodyParser

class SportTargetDurationParser: BodyParser<SportTargetDuration>()
