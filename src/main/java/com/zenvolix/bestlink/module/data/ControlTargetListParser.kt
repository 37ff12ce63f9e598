/*
 * Ties BodyArrayParser to ControlTarget for the request in getControlTarget.
 */
package com.zenvolix.bestlink.module.data

import com.zenvolix.bestlink.entity.ControlTarget
import com.zenvolix.bestlink.network.BodyArrayParser

class ControlTargetListParser: BodyArrayParser<ControlTarget>()
